/*
 * Drives a three-step sign-up flow: name, then email, then password. Each step is its own scroll
 * view, only one is visible at a time, and the action bar title follows the step. Moving forward
 * checks the field of the step being left with small validator objects, which set or clear the
 * error on the field's TextInputLayout; leaving a field runs the same check on focus loss.
 * Submitting checks first name, email and password again in that order, then checks connectivity
 * and sends the data to the user manager. The callback leads to an alert, a sign-in offer, or the
 * next activity chosen from stored boolean preferences, and each failure path turns the progress
 * spinner back off.
 */
package com.cyvodor.cairn

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.CursorLoader
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.app.LoaderManager
import android.content.Loader

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.hasInternet
import com.cyvodor.cairn.util.isValidEmail
import com.google.android.material.textfield.TextInputLayout

import unnamed.BackgroundImageManager

/**
 * A sign-up screen that creates an account via email/password.
 */
class EmailSignUpActivity : LoginAppCompatActivityBase(true), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Also hides the spinner and re-enables the sign-up buttons, so a cancelled request leaves the
     * form usable again.
     */
    override fun cancelPendingLogin() {
        super.cancelPendingLogin()
        showProgress(false)
    }


    /**
     * Pairs the field being read with the TextInputLayout whose error text it sets. Validators
     * keep no state besides these two views, so a new instance for each check acts the same as a
     * reused one.
     */
    abstract class TextViewValidator(val textView: TextView, textInputLayout: TextInputLayout) {

        val layout: TextInputLayout = textInputLayout

        /**
         * Shows the shared alert layout with only the first button, which just closes the dialog,
         * and hides the second and third button rows. Focus then returns to the validated field.
         * Both title and message are string resource ids here, unlike the activity's own
         * showAlert, which takes message text.
         */
        fun showAlert (errorTitle: Int, errorMessage: Int, context: Context) {
            val dialog = Dialog(context)
            dialog.setContentView(R.layout.cairn_alert_layout)
            dialog.findViewById<TextView>(R.id.title).setText(errorTitle)
            dialog.findViewById<TextView>(R.id.message).setText(errorMessage)
            dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
            dialog.findViewById<Button>(R.id.button1).setOnClickListener {
                dialog.cancel()
            }
            val layout = dialog.findViewById<LinearLayout>(R.id.button2Layout);
            layout.visibility = View.GONE
            val layout1 = dialog.findViewById<LinearLayout>(R.id.button3Layout);
            layout1.visibility = View.GONE
            dialog.show()
            textView.requestFocus()
        }

        /**
         * Returns true when the field is acceptable. It also sets the layout's error to a message
         * or clears it to null to match, so the error on screen reflects the last check.
         */
        abstract fun validate(context: Context): Boolean

        /**
         * Reads the field's current text on each access instead of caching it, so edits made after
         * the validator was built are still seen.
         */
        val fieldString: String
            get() {
                return textView.text.toString()
            }
    }

    class FirstNameValidator(textView: TextView, textInputLayout: TextInputLayout) : TextViewValidator(textView, textInputLayout) {

        override fun validate(context: Context): Boolean {
            // Trims before the emptiness test, so a name of only spaces, such as "   ", counts as
            // missing.
            if (TextUtils.isEmpty(fieldString.trim())) {
                layout.error = context.getString(R.string.error_name_missing)
                return false
            }
            layout.error = null
            return true
        }
    }

    class EmailValidator(textView: TextView, textInputLayout: TextInputLayout) : TextViewValidator(textView, textInputLayout) {

        private fun isEmailValid(email: String): Boolean {
            return email.isValidEmail()
        }

        override fun validate(context: Context): Boolean {
            // The email is not trimmed. An empty field gets the required-field message, and any
            // other text goes to isValidEmail and gets the invalid-email message if rejected.
            if (TextUtils.isEmpty(fieldString)) {
                layout.error = context.getString(R.string.error_field_required)
            } else if (!isEmailValid(fieldString)) {
                layout.error = context.getString(R.string.error_invalid_email)
            } else {
                layout.error = null
                return true
            }
            return false
        }
    }



    class PasswordValidator(textView: TextView, textInputLayout: TextInputLayout) : TextViewValidator(textView, textInputLayout) {

        private fun isPasswordValid(password: String): Boolean {
            // Accepts four or more characters: "abc" (length 3) fails, while "abcd" (length 4)
            // passes.
            return password.length > 3
        }

        private fun passwordMissing(password: String): Boolean {
            return password.length == 0
        }

        override fun validate(context: Context): Boolean {
            // Checked first so an empty password gets the enter-password message rather than the
            // too-short one, even though an empty string would also fail isPasswordValid.
            if (passwordMissing(fieldString)) {
                layout.error = context.getString(R.string.error_enter_password)
                return false
            }
            if (!isPasswordValid(fieldString)) {
                layout.error = context.getString(R.string.error_invalid_password)
                return false
            }
            layout.error = null
            return true
        }
    }

    /**
     * Starts on the name step and wires each field so that Done or Enter moves to the next step,
     * or submits on the password field. Losing focus on a field runs that field's validator.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_sign_up)

        //Add a back button
        val toolbar = findViewById<Toolbar>(R.id.toolbar2);
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)


        // Fills the background image view using the manager's standard blur radius.
        BackgroundImageManager.setBackgroundImage(window, findViewById<ImageView>(R.id.emailSignupBackgroundPhoto), this, BackgroundImageManager.standardBlurRadius)

        // Makes the name step the only visible step at start, whatever the layout's initial
        // visibility.
        showNameForm()

        // The device owner's addresses are offered in the email field when contacts may be read.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Starts loader id 0 with no arguments, and its results arrive in onLoadFinished.
            // Without the permission no loader runs and the email field offers no completions; no
            // permission request is made here.
            loaderManager.initLoader(0, null, this)
        }

        // IME_NULL also covers the Enter key. Leaving the first name this way only moves focus to
        // the last name, and the first name is then checked by its focus listener.
        findViewById<AutoCompleteTextView>(R.id.firstName).setOnEditorActionListener(TextView.OnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                findViewById<AutoCompleteTextView>(R.id.lastName).requestFocus()
                return@OnEditorActionListener true
            } else {
                return@OnEditorActionListener false
            }
        })

        findViewById<AutoCompleteTextView>(R.id.firstName).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus == false) {
                    // The result is ignored: this check only shows or clears the error text and
                    // never keeps focus in the field.
                    FirstNameValidator(findViewById<AutoCompleteTextView>(R.id.firstName), findViewById<TextInputLayout>(R.id.firstNameLayout)).validate(this@EmailSignUpActivity)
                }
            }
        }

        // The last name has no validator, so finishing it goes straight to the email step, which
        // checks only the first name.
        findViewById<AutoCompleteTextView>(R.id.lastName).setOnEditorActionListener(TextView.OnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                showEmailForm(true)
                return@OnEditorActionListener true
            } else {
                return@OnEditorActionListener false
            }
        })

        // Goes to the password step, which checks the email first and stays on the email step if
        // it fails.
        findViewById<AutoCompleteTextView>(R.id.email).setOnEditorActionListener(TextView.OnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                showPasswordForm(true)
                return@OnEditorActionListener true
            } else {
                return@OnEditorActionListener false
            }
        })

        findViewById<AutoCompleteTextView>(R.id.email).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus == false) {
                    EmailValidator(findViewById<AutoCompleteTextView>(R.id.email), findViewById<TextInputLayout>(R.id.emailLayout)).validate(this@EmailSignUpActivity)
                }
            }
        }

        // Submits the whole form, the same as tapping the create-account button.
        findViewById<EditText>(R.id.password).setOnEditorActionListener(TextView.OnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptAccountCreation()
                return@OnEditorActionListener true
            } else {
                return@OnEditorActionListener false
            }
        })

        findViewById<EditText>(R.id.password).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus == false) {
                    PasswordValidator(findViewById<EditText>(R.id.password), findViewById<TextInputLayout>(R.id.passwordLayout)).validate(this@EmailSignUpActivity)
                }
            }
        }

        // Same as Done on the email field, including the email check.
        findViewById<Button>(R.id.emailNextButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                showPasswordForm(true)
            }

        })

        // Same as Done on the last-name field, including the first-name check.
        findViewById<Button>(R.id.nameNextButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                showEmailForm(true)
            }

        })

        // Final submit. attemptAccountCreation checks all required fields again before anything is
        // sent.
        findViewById<Button>(R.id.createAccountButton).setOnClickListener { attemptAccountCreation() }

    }

    //Handle taps on the back button
    override fun onSupportNavigateUp(): Boolean {
        // Up from the name step acts like system Back and leaves the screen. From a later step it
        // goes back one step and passes false, so no check can block going back.
        if (findViewById<ScrollView>(R.id.signup_form_name).visibility == View.VISIBLE) {
            onBackPressed()
            return true
        } else if (findViewById<ScrollView>(R.id.signup_form_email).visibility == View.VISIBLE) {
            showNameForm()
        } else if (findViewById<ScrollView>(R.id.signup_form_password).visibility == View.VISIBLE) {
            showEmailForm(false)
        }
        // Returns true even when no step is visible, so the Up event is always consumed.
        return true
    }

    private fun showEmailForm (validate: Boolean) {
        // With validate true, a blank first name keeps the user on the name step with the error
        // shown.
        if (validate && !FirstNameValidator(findViewById<AutoCompleteTextView>(R.id.firstName), findViewById<TextInputLayout>(R.id.firstNameLayout)).validate(this)) {
            // Bail if not valid
            return
        }

        val actionBar = supportActionBar
        actionBar?.title = getString(R.string.action_bar_title_email)

        findViewById<ScrollView>(R.id.signup_form_password).visibility = View.GONE
        findViewById<ScrollView>(R.id.signup_form_name).visibility = View.GONE
        findViewById<ScrollView>(R.id.signup_form_email).visibility = View.VISIBLE

        findViewById<AutoCompleteTextView>(R.id.email).requestFocus()
    }

    private fun showPasswordForm (validate: Boolean) {
        // Starts as passed, so a call with validate false always switches steps; only the email is
        // checked.
        var validationPassed: Boolean = true

        if (validate == true) {
            validationPassed = validateAll(listOf(EmailValidator(findViewById<AutoCompleteTextView>(R.id.email), findViewById<TextInputLayout>(R.id.emailLayout))))
        }

        if (validationPassed) {
            val actionBar = supportActionBar
            actionBar?.title = getString(R.string.action_bar_title_password)

            findViewById<ScrollView>(R.id.signup_form_password).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.signup_form_name).visibility = View.GONE
            findViewById<ScrollView>(R.id.signup_form_email).visibility = View.GONE

            findViewById<EditText>(R.id.password).requestFocus()
        }

    }

    private fun showNameForm () {
        val actionBar = supportActionBar
        actionBar?.title = getString(R.string.action_bar_title_name)

        findViewById<ScrollView>(R.id.signup_form_password).visibility = View.GONE
        findViewById<ScrollView>(R.id.signup_form_name).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.signup_form_email).visibility = View.GONE
    }

    /**
     * Stops at the first failing validator, so the fields after it are not checked and keep
     * whatever error text they had. For example, with a blank name and a bad email, only the name
     * error is updated.
     */
    private fun validateAll (validators: List<TextViewValidator>): Boolean {
        for (validator in validators) {
            if (!validator.validate(this)) {
                return false
            }
        }

        return true
    }

    /**
     * Attempts to create an account with the given credentials specified by the user and
     * creates the account. If there are form errors no account will be created.
     */
    private fun attemptAccountCreation() {
        // All three are checked again because Up navigation lets the user go back and edit earlier
        // steps after they passed. The last name is not checked.
        val firstNameValidator = FirstNameValidator(findViewById<AutoCompleteTextView>(R.id.firstName), findViewById<TextInputLayout>(R.id.firstNameLayout))
        val emailValidator = EmailValidator(findViewById<AutoCompleteTextView>(R.id.email), findViewById<TextInputLayout>(R.id.emailLayout))
        val passwordValidator = PasswordValidator(findViewById<EditText>(R.id.password), findViewById<TextInputLayout>(R.id.passwordLayout))

        val validators = listOf(firstNameValidator, emailValidator, passwordValidator)


        if (validateAll(validators)) {
            // Show a progress spinner and create the account.
            showProgress(true)
            // The spinner stays on until createAccount or its callback turns it off.
            createAccount()
        }
    }

    /**
     * Reads the fields directly and relies on the caller having validated them. Without a
     * connection, hasInternetConnection has already shown the matching alert, so this only clears
     * the spinner and returns.
     */
    fun createAccount() {
        // check if internet is present or not
        if (!hasInternetConnection(this)) {
            showProgress(false)
            return
        }

        // The email and password are sent untrimmed, while the first name is trimmed in the
        // create2 call.
        val newEmail = findViewById<AutoCompleteTextView>(R.id.email).text.toString()

        val  password = findViewById<EditText>(R.id.password).text.toString()

        val firstName = findViewById<AutoCompleteTextView>(R.id.firstName).text.toString()
        // A blank or whitespace-only last name is replaced by the placeholder_surName string. For
        // example, "  " becomes the placeholder, while " Lee " is sent as "Lee".
        val lastName = if (TextUtils.isEmpty(findViewById<AutoCompleteTextView>(R.id.lastName).text.toString().trim())) {
            getString(R.string.placeholder_surName)
        } else {
            findViewById<AutoCompleteTextView>(R.id.lastName).text.toString().trim()
        }

        // Keeps the handle from create2 in loginResponseHandler. In the callback the error is
        // checked first, so the user is only looked at when the error is null.
        loginResponseHandler = this.cyvoDor.userManager.create2(newEmail, password, firstName.trim(), lastName, {  loginError: LoginError?, returnedUser: User? ->
            if (loginError != null) {
                showProgress(false)

                // An error code of 2 gets a two-button dialog. The first button opens
                // LoginActivity with the entered email under the "EMAIL" extra, and the second
                // only closes the dialog. This activity is not finished, so Back from sign-in
                // returns here.
                if (loginError.code == 2) {
                    val dialog = Dialog(this)
                    dialog.setContentView(R.layout.cairn_alert_layout)
                    dialog.findViewById<TextView>(R.id.title).setText(R.string.try_signing_in)
                    dialog.findViewById<TextView>(R.id.message).setText(R.string.account_already_exists)
                    dialog.findViewById<Button>(R.id.button1).setText(R.string.try_signing_in)
                    dialog.findViewById<Button>(R.id.button1).setOnClickListener {
                        dialog.cancel()

                        // The intent is built from the email view's context.
                        val context = this.findViewById<AutoCompleteTextView>(R.id.email).context
                        val intent = Intent(context, LoginActivity::class.java)
                        intent.putExtra("EMAIL", newEmail)
                        startActivity(intent)
                    }
                    dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)
                    dialog.findViewById<Button>(R.id.button2).setOnClickListener {
                        dialog.cancel()
                    }
                    val layout = dialog.findViewById<LinearLayout>(R.id.button3Layout);
                    layout.visibility = View.GONE
                    dialog.show()
                } else {
                    val errorMessage = getString(R.string.error_server_fail_no_message_returned)
                    // Shows the server's user message as-is unless it is empty, in which case the
                    // generic no-message text is used.
                    val alertMessage = if (loginError.userMessage != "") {
                        loginError.userMessage
                    } else {
                        errorMessage
                    }
                    showAlert(R.string.dialog_server_request_failed_title, alertMessage, this)
                }

            } else {
                // No error and no user is still treated as a failed request, with the generic
                // alert and the spinner cleared.
                if (returnedUser == null) {
                    showProgress(false)
                    val errorMessage = getString(R.string.error_server_fail_no_message_returned)
                    showAlert(R.string.dialog_server_request_failed_title, errorMessage, this)

                } else if (this.boolPref.get("RETURN_TO_START_CAIRN") == true) {
                    // Forward user to the StartCairn Activity
                    val intent = Intent(this, StartCairnActivity::class.java)
                    // Unlike the download-map branch, this branch neither clears its flag nor
                    // finishes this activity.
                    startActivity(intent)

                } else if (this.boolPref.get("RETURN_TO_DOWNLOAD_MAP") == true) {
                    // The flag is cleared before navigating, so this redirect happens only once.
                    this.boolPref.set("RETURN_TO_DOWNLOAD_MAP", false)
                    // Forward user back to the MainActivity to continue the map download
                    val intent = Intent(this, MainActivity::class.java)
                    // CLEAR_TOP finishes the activities above an existing MainActivity in the
                    // task, so the user lands on it instead of on a new stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent);
                    finish()
                } else {
                    // Forward user to a MainActivity
                    val intent = Intent(this, MainActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK empties the task before MainActivity
                    // starts, so Back from it cannot return to the sign-up screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent);
                    finish()

                }
            }
        })
    }

    /**
     * Shows the progress spinner and disables the sign-up buttons.
     */
    fun showProgress(show: Boolean) {
        // Disables both the create button and the sign-in button while a request runs. The create
        // button's label is emptied while busy and restored to action_sign_up afterwards.
        findViewById<Button>(R.id.createAccountButton).isEnabled = !show
        findViewById<Button>(R.id.sign_in_button).isEnabled = !show
        if (show) {
            findViewById<ProgressBar>(R.id.createAccountSpinner).visibility = View.VISIBLE
            findViewById<Button>(R.id.createAccountButton).text = ""
        } else {
            findViewById<ProgressBar>(R.id.createAccountSpinner).visibility = View.GONE
            findViewById<Button>(R.id.createAccountButton).text = getString(R.string.action_sign_up)
        }
    }

    fun hasInternetConnection(context: Context): Boolean {
        // The airplane-mode title is used only when there is also no connection; airplane mode
        // with a working connection shows nothing and passes. The return value reads hasInternet
        // again instead of reusing the earlier result.
        if (context.airplaneModeOn && !context.hasInternet) {
            showAlert(R.string.error_airplane_mode_title, getString(R.string.error_no_internet), context)
        } else if (!context.hasInternet) {
            showAlert(R.string.error_no_internet_title, getString(R.string.error_no_internet), context)
        }
        return context.hasInternet
    }

    /**
     * Takes the message as text, so messages from the server can be shown. Only the first button
     * is visible, and it closes the dialog.
     */
    fun showAlert(errorTitle: Int, errorMessage: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(errorTitle)
        dialog.findViewById<TextView>(R.id.message).text = errorMessage
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener {
            dialog.cancel()
        }
        val layout = dialog.findViewById<LinearLayout>(R.id.button2Layout)
        layout.visibility = View.GONE
        val layout1 = dialog.findViewById<LinearLayout>(R.id.button3Layout)
        layout1.visibility = View.GONE
        dialog.show()
    }

    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
        // Queries the data rows of the device owner's profile contact, keeping only email rows and
        // putting the primary address first.
        return CursorLoader(this,
            // Retrieve data rows for the device user's 'profile' contact.
            Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY), ProfileQuery.PROJECTION,

            // Select only email addresses.
            ContactsContract.Contacts.Data.MIMETYPE + " = ?", arrayOf(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE),

            // Show primary email addresses first. Note that there won't be
            // a primary email address if the user hasn't specified one.
            ContactsContract.Contacts.Data.IS_PRIMARY + " DESC")
    }

    /**
     * Reads every row in cursor order from column ADDRESS. An empty cursor is already after the
     * last row, so the list stays empty and the dropdown offers nothing.
     */
    override fun onLoadFinished(cursorLoader: Loader<Cursor>, cursor: Cursor) {
        val emails = ArrayList<String>()
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            emails.add(cursor.getString(EmailSignUpActivity.ProfileQuery.ADDRESS))
            cursor.moveToNext()
        }

        addEmailsToAutoComplete(emails)
    }

    override fun onLoaderReset(cursorLoader: Loader<Cursor>) {

    }

    /**
     * Setting a new adapter replaces any earlier one, so a reload shows the current list.
     */
    private fun addEmailsToAutoComplete(emailAddressCollection: List<String>) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        val adapter = ArrayAdapter(this,
            android.R.layout.simple_dropdown_item_1line, emailAddressCollection)

        findViewById<AutoCompleteTextView>(R.id.email).setAdapter(adapter)
    }

    /**
     * Opens LoginActivity without finishing this screen, so Back returns to the sign-up form.
     * Unlike the account-exists dialog, no email is passed.
     */
    fun onClickSignIn(view: View) {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }

    /**
     * ADDRESS and IS_PRIMARY are column positions in PROJECTION. Reordering PROJECTION without
     * changing them would read the wrong column in onLoadFinished.
     */
    object ProfileQuery {
        val PROJECTION = arrayOf(
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.IS_PRIMARY)

        val ADDRESS = 0
        val IS_PRIMARY = 1
    }

    companion object {

        /**
         * Id to identity READ_CONTACTS permission request.
         */
        private const val REQUEST_READ_CONTACTS = 0
    }
}
