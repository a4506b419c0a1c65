/*
 * Lets the user request a password reset for an email address, prefilled from the launching
 * intent's "EMAIL" extra. The reset button and the keyboard's done or enter action run the same
 * path. That path checks connectivity, then checks for an empty address, then checks the address
 * format, and shows each failure in a one-button dialog. If all checks pass, it shows the spinner
 * and starts PasswordReset().resetPassword. The returned handler is stored in
 * forgotPWResponseHandler, whose setter calls clear() on the handler it replaces, so onStart and
 * onStop null it out. A null error in the callback finishes the activity, and any other error just
 * restores the button.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.hasInternet
import com.cyvodor.cairn.util.isValidEmail
import unnamed.BackgroundImageManager

/**
 * Presents UI for requesting a password reset. If successful, the activity finishes.
 * A missing or invalid email is reported to the user.
 *
 */
class ForgotPasswordActivity : AppCompatActivity() {

    /**
     * Assigning any value, null included, first calls clear() on the handler currently held, so a
     * handler is cleared exactly once when it is replaced or dropped.
     */
    var forgotPWResponseHandler : UserManager.ForgotPasswordResponseHandler? = null
        set(value) {
            field?.clear()
            field = value
        }

    override fun onStart() {
        super.onStart()
        // Nulling here clears any handler that survived from before the activity was last stopped.
        cancelPendingRequest()
    }

    override fun onStop() {
        // Clears the handler whenever the activity leaves the screen, so a request's callback is
        // not kept across a stop.
        cancelPendingRequest()
        super.onStop()
    }

    fun cancelPendingRequest () {
        forgotPWResponseHandler = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        BackgroundImageManager.setBackgroundImage(window,findViewById<ImageView>(R.id.backgroundPhoto),this,
                BackgroundImageManager.standardBlurRadius)

        //pre-populate from previous activity
        val email = intent.getStringExtra ("EMAIL")
        // getStringExtra gives null when the extra is absent, and setText(null) leaves the field
        // empty.
        findViewById<AutoCompleteTextView>(R.id.forgotPasswordEmail).setText(email)

        // The enter key arrives as action id 0, which equals IME_ACTION_UNSPECIFIED. So enter and
        // Done both submit, and returning true consumes the action.
        findViewById<AutoCompleteTextView>(R.id.forgotPasswordEmail).setOnEditorActionListener ( { textView, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_UNSPECIFIED || id == EditorInfo.IME_ACTION_DONE) {
                onClickResetPasswordButton(findViewById<AutoCompleteTextView>(R.id.forgotPasswordEmail))
                true
            } else {
                false
            }
        })


    }

    /**
     * The up arrow behaves like back, returning to whatever screen launched this one.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The checks run in a fixed order, so an offline user with an empty field sees only the
     * connectivity alert.
     */
    fun onClickResetPasswordButton(view: View) {
        val context = this

        // hasInternetConnection has already shown its own alert by the time this returns.
        if (!hasInternetConnection(context)) {
            return
        }

        val email = (findViewById<AutoCompleteTextView>(R.id.forgotPasswordEmail))
        // Only a zero-length field counts as empty, so "  " moves on to the format check.
        if (TextUtils.isEmpty(email.getText())) {
            val error = getString(R.string.error_field_required)
            showAlert(R.string.error_field_required_title, error, context)
        } else if (!isEmailValid(findViewById<AutoCompleteTextView>(R.id.forgotPasswordEmail).getText().toString())) {
            val error = getString(R.string.error_invalid_email)
            showAlert(R.string.error_invalid_email_title, error, context)
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the reset
           showProgress(true)

            // Assigning the new handler clears any earlier one. The button is already disabled by
            // showProgress, which blocks a second tap from starting a parallel request.
            forgotPWResponseHandler = PasswordReset().resetPassword(findViewById<AutoCompleteTextView>(R.id.forgotPasswordEmail).getText().toString(), context)
            {
                loginError ->
                showProgress(false)
                // On a non-null error the spinner hides and the button is re-enabled, but no
                // message is shown here and the activity stays open.
                if (loginError == null) {
                    //don't bother with another popup if successful.
                    finish()
                }
            }

        }

    }



    private fun isEmailValid(email: String): Boolean {
        return email.isValidEmail()
    }

    /**
     * Alerts and returns false when there is no internet. With airplane mode also on, the alert
     * uses the airplane-mode title, otherwise the no-internet title, and both use the same
     * message.
     */
    fun hasInternetConnection(context: Context):Boolean {

        // Check if airplane mode on and no internet
        if (context.airplaneModeOn && !context.hasInternet) {
            val error = getString(R.string.error_no_internet)
            showAlert(R.string.error_airplane_mode_title, error, context)
        }
        else if (!context.hasInternet) {
            val error = getString(R.string.error_no_internet)
            showAlert(R.string.error_no_internet_title, error,context)
        }

        return context.hasInternet

    }

    /**
     * Builds a one-button dialog from the custom alert layout. OK cancels it, the second and third
     * button rows are hidden, and focus returns to the email field so the user can correct it.
     */
    fun showAlert (errorTitle : Int, errorMessage : String, context : Context) {
        // custom dialog
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)

        // set the custom dialog components - text and button
        dialog.findViewById<TextView>(R.id.title).setText(errorTitle)
        dialog.findViewById<TextView>(R.id.message).setText(errorMessage)

        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.cancel()
            }
        })

        dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        dialog.show()

        findViewById<AutoCompleteTextView>(R.id.forgotPasswordEmail).requestFocus()
    }



    /**
     * Shows the progress spinner and disables the reset button while a request is running.
     */
    private fun showProgress(show: Boolean) {

        // Disabling the button while a request runs, and emptying its label, leaves the spinner as
        // the only visible state until showProgress(false) restores both.
        findViewById<Button>(R.id.resetPasswordButton).isEnabled = !show;
        if (show) {
            findViewById<ProgressBar>(R.id.resetPasswordSpinner).visibility = View.VISIBLE
            findViewById<Button>(R.id.resetPasswordButton).setText("")
        }
        else {
            findViewById<ProgressBar>(R.id.resetPasswordSpinner).visibility = View.GONE
            findViewById<Button>(R.id.resetPasswordButton).setText(getString(R.string.resetPassword))
        }
    }

}
