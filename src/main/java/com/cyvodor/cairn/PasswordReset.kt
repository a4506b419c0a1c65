/*
 * Requests a password-reset email through the user manager and reports the outcome twice: to the
 * user in a one-button dialog built from the shared alert layout, and to the caller through the
 * callback. resetPassword passes the address to forgotPassword2 and returns the handler it gets
 * back. The completion lambda picks a dialog by error kind, and showAlert builds the error
 * dialogs.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvodor.cairn.util.cyvoDor

class PasswordReset {

    /**
     * The callback receives null on success or the ForgotPasswordError otherwise.
     */
    fun resetPassword(emailAddress: String, context: Context, callback: (ForgotPasswordError?) -> Unit): UserManager.ForgotPasswordResponseHandler {

        val cyvoDor = context.cyvoDor

        return cyvoDor.userManager.forgotPassword2(emailAddress) { e ->
            if (e == null) {
                // On success the callback waits until the user taps OK, while every error path
                // calls it right after its alert is shown.
                val dlg = Dialog(context)
                // The three-button alert layout is reused: button 1 becomes OK, and the layouts
                // for buttons 2 and 3 are hidden, so only one button remains.
                dlg.setContentView(R.layout.cairn_alert_layout)
                (dlg.findViewById(R.id.title) as TextView).setText(R.string.password_reset_title)
                (dlg.findViewById(R.id.message) as TextView).setText(R.string.password_reset)
                (dlg.findViewById(R.id.button1) as Button).setText(R.string.dialog_OK)
                (dlg.findViewById(R.id.button1) as Button).setOnClickListener { dlg?.cancel(); callback(e) }
                (dlg.findViewById(R.id.button2Layout) as LinearLayout).visibility = View.GONE
                (dlg.findViewById(R.id.button3Layout) as LinearLayout).visibility = View.GONE
                dlg.show()
            } else if (e == ForgotPasswordError.UnknownEmail) {
                val errorMsg = context.getString(R.string.error_reset_password)
                showAlert(R.string.error_reset_password_title, errorMsg, context)
                callback(e)
            } else if (e == ForgotPasswordError.InvalidEmail) {
                val errorMsg = context.getString(R.string.error_reset_password)
                showAlert(R.string.error_reset_password_title, errorMsg, context)
                callback(e)
            } else if (e == ForgotPasswordError.NoEmail) {
                val errorMsg = context.getString(R.string.error_reset_password)
                showAlert(R.string.error_reset_password_title, errorMsg, context)
                callback(e)
            } else {
                // Any other error value gets the server-request-failed title with the
                // profile_error text.
                val errorMsg = context.getString(R.string.profile_error)
                showAlert(R.string.dialog_server_request_failed_title, errorMsg, context)
                callback(e)
            }
        }
    }

    /**
     * Builds the same one-button dialog as the success path, but takes the title as a string
     * resource id and the message as resolved text; OK only dismisses it and calls nothing back.
     */
    internal fun showAlert(errorTitle:Int, errorMessage: String, context: Context) {
        val dlg = Dialog(context)
        dlg.setContentView(R.layout.cairn_alert_layout)
        (dlg.findViewById(R.id.title) as TextView).setText(errorTitle)
        (dlg.findViewById(R.id.message) as TextView).text = errorMessage
        (dlg.findViewById(R.id.button1) as Button).setText(R.string.dialog_OK)
        (dlg.findViewById(R.id.button1) as Button).setOnClickListener { dlg?.cancel() }
        (dlg.findViewById(R.id.button2Layout) as LinearLayout).visibility = View.GONE
        (dlg.findViewById(R.id.button3Layout) as LinearLayout).visibility = View.GONE
        dlg.show()
    }
}
