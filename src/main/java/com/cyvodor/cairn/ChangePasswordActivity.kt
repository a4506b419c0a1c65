/*
 * Runs a change-password screen: the user enters the current and a new password and taps save,
 * which calls onClickSavePasswordButton. That method checks connectivity and the inputs in order,
 * then sends both strings to cyvoDor.userManager.updatePassword2. Each failed check or server
 * error shows the same custom alert dialog built by showAlert. While the request runs,
 * showProgress disables the save button and shows a spinner. The request's callback either reports
 * the error through displayErrorDialog or shows a confirmation whose OK button closes the
 * activity.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.hasInternet
import com.google.android.material.textfield.TextInputLayout

class ChangePasswordActivity : LoginAppCompatActivityBase(endCallOnClear = false) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_change_password)

        val myToolbar = findViewById<View>(R.id.my_toolbar)
                as Toolbar
        setSupportActionBar(myToolbar)
        var ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }
        window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)

        // Focus starts on the current-password field, which is the first field checked on save.
        findViewById<EditText>(R.id.currentPassword).requestFocus()
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each with its own alert:
     * connectivity, current password present, new password present, the two passwords different,
     * then the new password passing PasswordValidator. The spinner is started only after all of
     * them pass, so a failed check never leaves the button disabled.
     */
    fun onClickSavePasswordButton(view: View) {
        if (!hasInternetConnection(this))
            return

        if (findViewById<EditText>(R.id.currentPassword).text.toString().isEmpty()) {
            // display alert dialog
            var errorMessage = getString(R.string.error_enter_password)
            showAlert(R.string.error_current_password_missing, errorMessage, this)
            findViewById<EditText>(R.id.currentPassword).requestFocus()
            return
        }

        if (findViewById<EditText>(R.id.newPassword).text.toString().isEmpty()) {
            // display alert dialog
            var errorMessage = getString(R.string.error_enter_password)
            showAlert(R.string.error_new_password_missing, errorMessage, this)
            findViewById<EditText>(R.id.newPassword).requestFocus()
            return
        }

        // This is an exact string comparison, so passwords that differ only in letter case are
        // treated as different.
        if (findViewById<EditText>(R.id.currentPassword).text.toString() == findViewById<EditText>(R.id.newPassword).text.toString()) {
            // display alert dialog
            var errorMessage = getString(R.string.same_password)
            showAlert(R.string.same_password_title, errorMessage, this)
            return
        }

        // Only the new password goes through the validator, and passwordLayout is the layout
        // passed with it for that check.
        if (validateAll(listOf(
                        EmailSignUpActivity.PasswordValidator((findViewById<EditText>(R.id.newPassword)) as TextView,
                                (findViewById<TextInputLayout>(R.id.passwordLayout)))))) {
            // start progress spinner (do it here; after validations)
            showProgress(true)

            // On error the callback stops the spinner, which re-enables the button, and then shows
            // the error. On success the spinner stays and the button stays disabled while the
            // confirmation is shown, because OK on that dialog closes the screen. The handler
            // returned by the call is stored in loginResponseHandler.
            loginResponseHandler = (
                cyvoDor.userManager.updatePassword2(findViewById<EditText>(R.id.currentPassword).text.toString(), findViewById<EditText>(R.id.newPassword).text.toString(), { error, user ->
                    if (error != null) {
                        // stop progress spinner
                        showProgress(false)
                        displayErrorDialog(error)
                        return@updatePassword2
                    }
                    this.displayConfirmation()
                }
                )
            )
        }
    }

    /**
     * Reuses the alert layout but hides the message line and the second and third buttons, so only
     * a title and OK remain. OK cancels the dialog and then calls finish().
     */
    fun displayConfirmation() {
        val confirmationDialogue = Dialog(this)
        confirmationDialogue.setContentView(R.layout.cairn_alert_layout)
        confirmationDialogue.findViewById<TextView>(R.id.title).setText(R.string.password_updated)
        val message = confirmationDialogue.findViewById<TextView>(R.id.message)
        message.visibility = View.GONE
        confirmationDialogue.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        confirmationDialogue.findViewById<Button>(R.id.button1).setOnClickListener {
            confirmationDialogue.cancel()
            finish()
        }
        confirmationDialogue.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        confirmationDialogue.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        confirmationDialogue.show()
    }

    fun displayErrorDialog(error: LoginError) {
        // Code 3 refocuses the current-password field and shows a fixed incorrect-password
        // message. Code 1 uses the same title but shows the server's userMessage. Any other code
        // shows the server-failure title.
        if (error.code == 3) {
            findViewById<EditText>(R.id.currentPassword).requestFocus()
            var errorMessage = getString(R.string.error_password_incorrect)
            showAlert(R.string.error_password_incorrent_title, errorMessage, this)
        } else if (error.code == 1) {
            showAlert(R.string.error_password_incorrent_title, error.userMessage, this)
        } else {
            val errorMessage = getString(R.string.error_server_fail_no_message_returned)
            // When userMessage is the empty string, the generic server-failure text is shown in
            // its place.
            showAlert(R.string.dialog_server_request_failed_title,
                if (error.userMessage != "")
                    error.userMessage
                else errorMessage,
                this)
        }
    }


    /**
     * For example, with airplane mode on and no connection the airplane-mode alert appears and
     * false is returned. With no connection and airplane mode off the plain no-internet alert
     * appears instead. When there is a connection, no alert appears and true is returned.
     */
    fun hasInternetConnection(context: Context): Boolean {
        if (context.airplaneModeOn && !context.hasInternet)
            showAlert(R.string.error_airplane_mode_title, getString(R.string.error_no_internet_edit_profile), context)
        else if (!context.hasInternet)
            showAlert(R.string.error_no_internet_title, getString(R.string.error_no_internet_edit_profile), context)
        return context.hasInternet
    }

    /**
     * Only button1 stays visible, labelled OK, and tapping it just cancels the dialog. The context
     * argument owns the dialog, but the strings are still resolved by this activity.
     */
    fun showAlert(errorTitle: Int, errorMessage: String, context: Context) {
        val alertDialogue = Dialog(context)
        alertDialogue.setContentView(R.layout.cairn_alert_layout)
        alertDialogue.findViewById<TextView>(R.id.title).setText(errorTitle)
        val message = alertDialogue.findViewById<TextView>(R.id.message)
        message.text = errorMessage
        alertDialogue.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        alertDialogue.findViewById<Button>(R.id.button1).setOnClickListener { alertDialogue.cancel() }
        alertDialogue.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        alertDialogue.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        alertDialogue.show()

    }

    /**
     * Stops at the first validator that fails, so only that validator's validate() runs its side
     * effects. An empty list returns true.
     */
    private fun validateAll(vs: List<EmailSignUpActivity.TextViewValidator>): Boolean {
        for (v in vs) {
            if (!v.validate(this)) {
                return false
            }
        }
        return true
    }

    /**
     * The button is disabled whenever the spinner shows, and its label is cleared. Hiding the
     * spinner restores the label from the string resource.
     */
    private fun showProgress(shouldShow: Boolean) {
        findViewById<Button>(R.id.saveNewPasswordButton).isEnabled = !shouldShow
        if (shouldShow) {
            findViewById<ProgressBar>(R.id.changePasswordSpinner).visibility = View.VISIBLE
            findViewById<Button>(R.id.saveNewPasswordButton).text = ""
        } else {
            findViewById<ProgressBar>(R.id.changePasswordSpinner).visibility = View.GONE
            findViewById<Button>(R.id.saveNewPasswordButton).text = getString(R.string.button_save_new_password)
        }
    }
}
