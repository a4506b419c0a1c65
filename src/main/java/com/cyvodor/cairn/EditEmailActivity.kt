/*
 * Lets a signed-in user change their account email by confirming it with their password. The
 * screen fills the email field from the current user and validates it when it loses focus. The
 * save button, or the done key on the password field, runs the save checks. On success it shows a
 * confirmation dialog that closes the screen; on failure it shows an error dialog chosen by the
 * error code. All dialogs share one alert layout with only the first button left visible.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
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

class EditEmailActivity : LoginAppCompatActivityBase(false) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_email)

        val toolbar = findViewById<Toolbar>(R.id.changeEmailToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)

        findViewById<EditText>(R.id.email).requestFocus()

        // If there is no current user the field starts empty, because setText treats a null value
        // as empty text.
        findViewById<EditText>(R.id.email).setText(this.cyvoDor.userManager.user?.email)

        // If you unfocuse the email edit text then run validate on it
        findViewById<EditText>(R.id.email).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    // A fresh validator is built on each focus loss, so it always checks the
                    // field's current text and sets its error on the layout.
                    EmailSignUpActivity.EmailValidator(findViewById(R.id.email), findViewById(R.id.emailLayout)).validate(this@EditEmailActivity)
                }
            }

        }

        val passwordField = findViewById<EditText>(R.id.password)
        // IME_NULL also arrives when Enter is pressed on a hardware keyboard, so both paths submit
        // the same way as tapping save.
        passwordField.setOnEditorActionListener { _: TextView, id: Int, _: KeyEvent? ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                onClickSaveEmailButton(findViewById(R.id.saveNewEmailButton))
                true
            } else {
                false
            }
        }
    }

    fun onClickSaveEmailButton(view: View) {
        // An unchanged email closes the screen at once, before any network, password or format
        // checks. When there is no user the text never equals null, so the save continues.
        if (findViewById<EditText>(R.id.email).text.toString() == this.cyvoDor.userManager.user?.email) {
            finish()
            return
        }

        // The connection check shows its own alert, so this only stops here without adding a
        // message.
        if (!this.hasInternetConnection(this)) {
            return
        }

        var validators = listOf(EmailSignUpActivity.EmailValidator(findViewById(R.id.email), findViewById(R.id.emailLayout)))

        // The password is checked before the email, so when both are empty only the password error
        // shows and the password field takes focus.
        if (findViewById<EditText>(R.id.password).getText().toString().length == 0) {
            findViewById<TextInputLayout>(R.id.passwordLayout).error = getString(R.string.error_enter_password)
            findViewById<EditText>(R.id.password).requestFocus()
            return
        }

        if (findViewById<EditText>(R.id.email).getText().toString().length == 0) {
            findViewById<TextInputLayout>(R.id.emailLayout).error = getString(R.string.error_field_required)
            findViewById<EditText>(R.id.email).requestFocus()
            return
        }

        // The request only runs when every validator passes. The spinner stays up until the
        // callback either shows the confirmation or hides it again on error.
        if (validateAll(validators)) {
            showProgress(true)

            val password = findViewById<EditText>(R.id.password).text.toString()
            val email = findViewById<EditText>(R.id.email).text.toString()
            // The returned handler is kept in the inherited loginResponseHandler field.
            this.loginResponseHandler = (this.cyvoDor.userManager.updateEmail2(password, email) { error: LoginError?, _: User? ->
                if (error == null) {
                    displayConfirmation()
                } else {
                    showProgress(false)
                    displayErrorDialog(error)
                }
            })
        }
    }

    fun displayConfirmation() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(R.string.email_updated)
        dialog.findViewById<TextView>(R.id.message).visibility = View.GONE
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.cancel()
                finish()
            }
        })
        dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
        dialog.show()
    }

    fun displayErrorDialog(error: LoginError) {
        // Code 3 is shown with a fixed incorrect-password message and moves focus back to the
        // password field. Code 1 shows the server's own message under the same title.
        if (error.code == 3) {
            findViewById<EditText>(R.id.password).requestFocus()
            val message = getString(R.string.error_password_incorrect)
            showAlert(R.string.error_email_edit_failed, message, this@EditEmailActivity)
        } else if (error.code == 1) {
            showAlert(R.string.error_email_edit_failed, error.userMessage, this@EditEmailActivity)
        } else {
            val errorMessage = getString(R.string.error_server_fail_no_message_returned)
            // Other codes show a non-empty server message as the title of a message-less dialog.
            // An empty message falls back to a generic server-failure alert.
            if (error.userMessage != "") {
                // Show the server's message as the dialog title
                val dialog = Dialog(this)
                dialog.setContentView(R.layout.cairn_alert_layout)
                dialog.findViewById<TextView>(R.id.title).text = error.userMessage
                dialog.findViewById<TextView>(R.id.message).visibility = View.GONE
                dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
                dialog.findViewById<Button>(R.id.button1).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialog.cancel()
                    }
                })
                dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
                dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
                dialog.show()
            } else {
                showAlert(R.string.dialog_server_request_failed_title, errorMessage, this)
            }
        }
        return
    }


    fun hasInternetConnection(activityContext: Context) : Boolean  {
        // Airplane mode only changes the alert title. The message is the same, and no alert shows
        // when a connection exists.
        if (activityContext.airplaneModeOn && !activityContext.hasInternet) {
            val errorMessage = getString(R.string.error_no_internet_edit_profile)
            val errorTitle = R.string.error_airplane_mode_title
            showAlert(errorTitle, errorMessage, activityContext)
        }
        else if (!activityContext.hasInternet) {
            val errorMessage = getString(R.string.error_no_internet_edit_profile)
            val errorTitle = R.string.error_no_internet_title
            showAlert(errorTitle, errorMessage, activityContext)
        }
        // The result reads hasInternet again rather than reusing the value tested above.
        return activityContext.hasInternet
    }


    //Alert dialog with a title, a message and an OK button
    fun showAlert(errorTitle: Int, errorMessage: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(errorTitle)
        dialog.findViewById<TextView>(R.id.message).setText(errorMessage)
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.cancel()
            }
        })
        dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
        dialog.show()
    }


    /**
     * Validation stops at the first failing validator, so later validators never run or show their
     * errors.
     */
    private fun validateAll(validators: List<EmailSignUpActivity.TextViewValidator>): Boolean {
        var isValid = true
        for (validator in validators) {
            if (!validator.validate(this)) { isValid = false; break }
        }
        return isValid
    }

    private fun showProgress(show: Boolean) {
        // Disabling the button while a request is in flight stops a second submit. The label is
        // cleared so the spinner shows in its place.
        findViewById<Button>(R.id.saveNewEmailButton).isEnabled = !show
        if(show) {
            findViewById<ProgressBar>(R.id.changeEmailSpinner).visibility = View.VISIBLE
            findViewById<Button>(R.id.saveNewEmailButton).text = ""
        } else {
            findViewById<ProgressBar>(R.id.changeEmailSpinner).visibility = View.GONE
            findViewById<Button>(R.id.saveNewEmailButton).text = getString(R.string.button_save_new_password)
        }
    }

    /**
     * The current email text is passed under the "EMAIL" extra, even if it is empty or not yet
     * saved.
     */
    fun onClickForgotPassword(view: View) {
        val intent = Intent(this, ForgotPasswordActivity::class.java)
        intent.putExtra("EMAIL", findViewById<EditText>(R.id.email).text.toString())
        startActivity(intent)
    }

}
