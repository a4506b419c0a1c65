/*
 * Runs the login screen, where a user signs in to Cairn with email and password or with Facebook,
 * and moves on to the signed-in activity. The email/password path goes attemptLogin, which checks
 * the network and validates the fields, then showProgress(true), then userLoginTask. The Facebook
 * path starts in LoginManager, comes back through onActivityResult into callbackManager, and
 * reaches handleSignInResultFacebook through the callback that setUpFacebookLogin registers. Both
 * paths store the request in loginResponseHandler and share one outcome: failures hide the spinner
 * and show a dialog, and success calls launchAuthenticatedActivity. A contacts loader, started
 * only when READ_CONTACTS is granted, fills the email field's autocomplete with the device owner's
 * profile addresses.
 */
package com.cyvodor.cairn

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.LoaderManager
import android.content.Context
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.hasInternet
import com.cyvodor.cairn.util.isValidEmail
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import java.util.ArrayList
import java.util.Arrays

import unnamed.BackgroundImageManager

/**
 * A login screen that offers login via email/password.
 */
class LoginActivity : FacebookLoginAppCompatActivityBase(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Runs the base cancellation first, then puts the form back to its idle state: both buttons
     * enabled, spinner hidden and the sign-in label restored.
     */
    override fun cancelPendingLogin() {
        super.cancelPendingLogin()
        showProgress(false)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Set up the login form.
        val myToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(myToolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // Draws the shared background photo behind the form, blurred with the standard radius.
        BackgroundImageManager.setBackgroundImage(window, findViewById<View>(R.id.loginActivityBackgroundPhoto) as ImageView, this, BackgroundImageManager.standardBlurRadius)

        // A caller such as a screen that already knows the address passes it as the EMAIL extra;
        // the field is filled and focus goes straight to the password.
        if (intent?.getStringExtra("EMAIL") != null) {
            // the email has been entered already
            (findViewById<View>(R.id.email) as AutoCompleteTextView).setText(
                    intent?.getStringExtra("EMAIL"))
            (findViewById<View>(R.id.password) as EditText).requestFocus()
        }

        // The device owner's addresses are offered in the email field when contacts may be read.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Loader id 0 is the only loader here. An empty Bundle is passed instead of null
            // because onCreateLoader declares its bundle parameter as non-null.
            loaderManager.initLoader(0, Bundle(), this)
        }

        val password = findViewById<View>(R.id.password) as EditText

        password.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, id: Int, keyEvent: KeyEvent?): Boolean {
                // IME_NULL covers a hardware Enter key as well as the keyboard's Done action.
                // Returning true consumes the event so the keyboard does not handle it again.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin()
                    return true
                }
                return false
            }
        })

        val email = findViewById<View>(R.id.email) as AutoCompleteTextView
        email.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, id: Int, keyEvent: KeyEvent?): Boolean {
                // In the email field, Done only moves focus to the password field, so a login is
                // never started before a password has been typed.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    val password = findViewById<View>(R.id.password) as EditText
                    password.requestFocus()
                    return true
                }
                return false

            }
        })

        val signInButton = findViewById<View>(R.id.signInButton) as Button
        signInButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                attemptLogin()
            }
        })

        // Must run in onCreate so callbackManager exists before any Facebook result arrives in
        // onActivityResult.
        setUpFacebookLogin()

    }

    /**
     * The toolbar's up arrow acts like the back button and returns to the previous screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Registers the callback that handles the result of a Facebook login.
     *
     */
    fun setUpFacebookLogin() {
        // A new CallbackManager replaces any earlier one, and onActivityResult forwards results to
        // whichever instance is current.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // If callbackManager is null when the result arrives, the result is dropped and no
                // Cairn login is started.
                if (callbackManager == null) {
                    return
                }
                handleSignInResultFacebook(loginResult)
            }

            // A cancelled Facebook login leaves the screen unchanged.
            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
                if (callbackManager == null) {
                    return
                }
                // Builds the shared alert layout with the Facebook error text as its message and a
                // single OK button; the second and third button rows are hidden.
                val facebookButton = findViewById<View>(R.id.facebookButton) as Button
                val context = facebookButton.getContext()
                val dialog = Dialog(context)
                dialog.setContentView(R.layout.cairn_alert_layout)
                (dialog.findViewById<View>(R.id.title) as TextView).setText(R.string.facebook_login_exception)
                (dialog.findViewById<View>(R.id.message) as TextView).setText(exception.message)
                (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.dialog_OK)
                (dialog.findViewById<View>(R.id.button1) as Button).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dialog.cancel()
                    }
                })
                (dialog.findViewById<View>(R.id.button2Layout) as LinearLayout).visibility = View.GONE
                (dialog.findViewById<View>(R.id.button3Layout) as LinearLayout).visibility = View.GONE
                dialog.show()
            }
        })
    }

    /**
     * Uses the access token from the Facebook LoginResult to log in to Cairn.
     *
     * @param loginResult    the result returned from Facebook
     */
    fun handleSignInResultFacebook(loginResult: LoginResult) {
        // Sends the Facebook access token string to the user manager. The callback has three
        // outcomes: an error goes to displayErrorDialog, no error and no user shows a generic
        // server-failure alert, and a user launches the signed-in activity.
        val userManager = (this@LoginActivity).cyvoDor.userManager
        loginResponseHandler = (userManager.facebookLogin2(loginResult.accessToken.token, { error: LoginError?, returnedUser: User? ->
            if (error != null) {
                showProgress(false)
                displayErrorDialog(error)
            } else if (returnedUser == null) {
                showProgress(false)
                val alertMessage = getString(R.string.error_server_fail_no_message_returned)
                showAlert(R.string.dialog_server_request_failed_title, alertMessage, this@LoginActivity)
            } else {
                // We're authorized, so start your authenticated activity now
                launchAuthenticatedActivity()
            }
        }))
    }

    /**
     * Shows at most one alert and returns whether a connection exists. Airplane mode only changes
     * the alert's title. For example, airplane mode with Wi-Fi connected gives hasInternet true,
     * so no alert appears and the result is true.
     */
    fun hasInternetConnection(context: Context): Boolean {

        if (context.airplaneModeOn && !context.hasInternet) {
            val alertMessage = getString(R.string.error_no_internet)
            showAlert(R.string.error_airplane_mode_title, alertMessage, context)
        } else if (!context.hasInternet) {
            val alertMessage = getString(R.string.error_no_internet)
            showAlert(R.string.error_no_internet_title, alertMessage, context)
        }

        return context.hasInternet
    }

    /**
     * Attempts to sign in to Cairn, using account details in the text fields
     *
     * If there are form errors (missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private fun attemptLogin() {

        // Without a connection the fields are not validated and no alert about them is shown,
        // because the network alert has already been displayed.
        if (!hasInternetConnection(this)) {
            return
        }

        // Reset errors.
        (findViewById<View>(R.id.email) as AutoCompleteTextView).error = null
        (findViewById<View>(R.id.password) as EditText).error = null

        // Store values at the time of the login attempt.
        val emailStr = (findViewById<View>(R.id.email) as AutoCompleteTextView).text.toString()
        val passwordStr = (findViewById<View>(R.id.password) as EditText).text.toString()

        // cancel records that a check failed, and focusView records which field should take focus
        // afterwards.
        var cancel = false
        var focusView: View? = null

        // Check for missing fields.
        if (TextUtils.isEmpty(emailStr)) {
            // Checks run in a fixed order: empty email, empty password, short password, then email
            // format. Only the first failure is reported. For example, an empty email with
            // password "ab" shows only the email-required alert.
            focusView = findViewById<View>(R.id.email)
            val alertMessage = getString(R.string.error_field_required)
            showAlert(R.string.error_field_required_title, alertMessage, this@LoginActivity)
            cancel = true
        } else if ((findViewById<View>(R.id.password) as EditText).text.toString().length == 0) {
            focusView = findViewById<View>(R.id.password)
            val alertMessage = getString(R.string.error_enter_password)
            showAlert(R.string.error_password_missing, alertMessage, (findViewById<View>(R.id.password) as EditText).getContext())
            cancel = true
        } else if (!isPasswordValid(passwordStr)) {
            focusView = findViewById<View>(R.id.password)
            val alertMessage = getString(R.string.error_invalid_password)
            showAlert(R.string.error_invalid_password_title, alertMessage, this@LoginActivity)
            cancel = true
        } else if (!isEmailValid(emailStr)) {
            focusView = findViewById<View>(R.id.email)
            val alertMessage = getString(R.string.error_invalid_email)
            showAlert(R.string.error_invalid_email_title, alertMessage, this@LoginActivity)
            cancel = true
        }

        if (cancel) {
            if (focusView != null) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus()
            }
        } else {
            // Show a progress spinner, and kick off the user login attempt.
            showProgress(true)
            // userLoginTask reads the two fields again itself, so it always uses their current
            // text.
            userLoginTask()
        }
    }

    private fun isEmailValid(email: String): Boolean {
        return email.isValidEmail()
    }

    private fun isPasswordValid(password: String): Boolean {
        // Requires at least four characters: "abc" fails and "abcd" passes. No other rule is
        // applied to the password.
        return password.length > 3
    }

    /**
     * While a request is running, Sign In and Forgot Password are disabled so a second request
     * cannot start. The sign-in label is blanked and the spinner shown; with show set to false the
     * label comes back from logInButton and the spinner is hidden.
     */
    internal fun showProgress(show: Boolean) {
        val signInButton = findViewById<View>(R.id.signInButton) as Button
        signInButton.isEnabled = !show
        val resetPasswordButton = findViewById<View>(R.id.forgotPasswordButton) as Button
        resetPasswordButton.isEnabled = !show
        if (show) {
            val spinner = findViewById<View>(R.id.signInSpinner) as ProgressBar
            spinner.visibility = View.VISIBLE
            val signInButton = findViewById<View>(R.id.signInButton) as Button
            signInButton.text = ""
        } else {
            val spinner = findViewById<View>(R.id.signInSpinner) as ProgressBar
            spinner.visibility = View.GONE
            val signInButton = findViewById<View>(R.id.signInButton) as Button
            signInButton.text = getString(R.string.logInButton)
        }

    }

    /**
     * Queries the data rows of the device owner's profile contact, keeps only email rows through
     * the MIME type selection argument, and lists primary addresses first.
     */
    override fun onCreateLoader(i: Int, bundle: Bundle): Loader<Cursor> {
        return CursorLoader(this,
                        // Retrieve data rows for the device user's 'profile' contact.
                        Uri.withAppendedPath(
                                ContactsContract.Profile.CONTENT_URI,
                                ContactsContract.Contacts.Data.CONTENT_DIRECTORY), ProfileQuery.PROJECTION,

                        // Select only email addresses.
                        ContactsContract.Contacts.Data.MIMETYPE +
                                " = ?", arrayOf(ContactsContract.CommonDataKinds.Email
                            .CONTENT_ITEM_TYPE),

                        // Show primary email addresses first. Note that there won't be
                        // a primary email address if the user hasn't specified one.
                        ContactsContract.Contacts.Data.IS_PRIMARY + " DESC")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Copied into a local value so the null check still holds for the call below, even though
        // the property can change.
        val callbackManager = this.callbackManager
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Reads column ADDRESS from every row. On an empty cursor, moveToFirst leaves isAfterLast
     * true, so the list stays empty and the dropdown has no entries.
     */
    override fun onLoadFinished(cursorLoader: Loader<Cursor>, cursor: Cursor) {
        val emails = ArrayList<String>()
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            emails.add(cursor.getString(ProfileQuery.ADDRESS))
            cursor.moveToNext()
        }

        addEmailsToAutoComplete(emails)
    }

    /**
     * Nothing needs releasing, because the adapter holds copied strings and not the cursor.
     */
    override fun onLoaderReset(cursorLoader: Loader<Cursor>) {

    }

    /**
     * Each address becomes one dropdown row in the email field, shown once the user starts typing
     * a matching prefix.
     */
    private fun addEmailsToAutoComplete(emailAddressCollection: List<String>) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        val adapter = ArrayAdapter(this@LoginActivity, android.R.layout.simple_dropdown_item_1line, emailAddressCollection)

        val emailView = findViewById<View>(R.id.email) as AutoCompleteTextView
        emailView.setAdapter(adapter)
    }

    /**
     * ADDRESS and IS_PRIMARY are column indices into PROJECTION, so they must stay in the same
     * order as that array.
     */
    object ProfileQuery {
        val PROJECTION = arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.IS_PRIMARY)

        val ADDRESS = 0
        var IS_PRIMARY = 1
    }

    /**
     * Logs in to Cairn with the email and password from the form fields.
     *
     */
    fun userLoginTask() {
        // Store values at the time of the login attempt.
        val emailStr = (findViewById<View>(R.id.email) as AutoCompleteTextView).text.toString()
        val passwordStr = (findViewById<View>(R.id.password) as EditText).text.toString()

        // Handles the result the same way as handleSignInResultFacebook: an error or a missing
        // user hides the spinner and shows a dialog, and success leaves the spinner running while
        // the next activity starts.
        val userManager = (this@LoginActivity).cyvoDor.userManager
        loginResponseHandler = (userManager.login2(emailStr, passwordStr, { error: LoginError?, returnedUser: User? ->
            if (error != null) {
                showProgress(false)
                displayErrorDialog(error)
            } else if (returnedUser == null) {
                showProgress(false)
                val alertMessage = getString(R.string.error_server_fail_no_message_returned)
                showAlert(R.string.dialog_server_request_failed_title, alertMessage, this@LoginActivity)
            } else {
                // We're authorized, so start your authenticated activity now
                launchAuthenticatedActivity()
            }
        }))
    }

    /**
     * Launch the most basic user activity that comes after authentication
     *
     */
    fun launchAuthenticatedActivity() {
        // Chooses where to go after login from stored flags; only a stored true selects a branch.
        // RETURN_TO_START_CAIRN opens StartCairnActivity on top, leaving both this screen and the
        // flag in place. RETURN_TO_DOWNLOAD_MAP is cleared, and MainActivity is brought forward
        // with CLEAR_TOP before this screen finishes. Otherwise CLEAR_TASK empties the whole task,
        // so back cannot return to the login screen.
        if (this.boolPref.get("RETURN_TO_START_CAIRN") == true) {
            val intent = Intent(this, StartCairnActivity::class.java)
            startActivity(intent)
        } else if (this.boolPref.get("RETURN_TO_DOWNLOAD_MAP") == true) {
            this.boolPref.set("RETURN_TO_DOWNLOAD_MAP", false)
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(mainIntent)
            finish()
        } else {
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(mainIntent)
            finish()
        }

    }

    /**
     * In the app's login screen, react to the different types of error
     */
    fun displayErrorDialog(error: LoginError) {
        // Code 1 is handled as a wrong password, code 3 as an email account that can also sign in
        // with Facebook, and every other code shows userMessage as a title-only alert.
        if (error.code == 1) {
            (findViewById<View>(R.id.password) as EditText).requestFocus()
            showAlert(R.string.error_password_wrong_title, error.userMessage, this)
        } else if (error.code == 3) {
            val dialog = Dialog(this@LoginActivity)
            dialog.setContentView(R.layout.cairn_alert_layout)
            (dialog.findViewById<View>(R.id.title) as TextView).setText(R.string.facebook_email_login_error)
            (dialog.findViewById<View>(R.id.message) as TextView).text = error.userMessage
            (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.login_with_faceboook)
            (dialog.findViewById<View>(R.id.button1) as Button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Starts a Facebook login that asks for public_profile and email. Its result
                    // comes back through onActivityResult and the callback from
                    // setUpFacebookLogin.
                    LoginManager.getInstance().logInWithReadPermissions(this@LoginActivity as Activity,
                            Arrays.asList("public_profile", "email"))
                    dialog.dismiss()
                }
            })
            (dialog.findViewById<View>(R.id.button2) as Button).setText(R.string.set_my_password)
            (dialog.findViewById<View>(R.id.button2) as Button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Sends a reset for whatever the email field holds now. The callback ignores
                    // its argument and only hides the spinner and closes the dialog.
                    val rphelper = PasswordReset()
                    rphelper.resetPassword((findViewById<View>(R.id.email) as AutoCompleteTextView).text.toString(),
                            this@LoginActivity
                    ) { _ ->
                        showProgress(false)
                        dialog.dismiss()
                    }

                }
            })
            (dialog.findViewById<View>(R.id.button3) as Button).setText(R.string.dialog_cancel)
            (dialog.findViewById<View>(R.id.button3) as Button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog.dismiss()
                }
            })
            dialog.show()
        } else {
            // An empty userMessage is replaced by the generic server-failure text, so the alert
            // never appears without a title.
            val serverFailedString = getString(R.string.error_server_fail_no_message_returned)
            showTitleOnlyAlert(if (error.userMessage != "") error.userMessage else serverFailedString, this)
        }
    }

    /**
     * Puts the message in the title view and hides the message view, leaving only an OK button.
     */
    fun showTitleOnlyAlert(message: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        (dialog.findViewById<View>(R.id.title) as TextView).text = message
        (dialog.findViewById<View>(R.id.message) as TextView).visibility = View.GONE
        (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.dialog_OK)

        (dialog.findViewById<View>(R.id.button1) as Button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.cancel()
            }
        })
        (dialog.findViewById<View>(R.id.button2Layout) as LinearLayout).visibility = View.GONE
        (dialog.findViewById<View>(R.id.button3Layout) as LinearLayout).visibility = View.GONE

        dialog.show()
    }

    /**
     * An empty errorMessage hides the message view so no blank gap is left below the title. OK
     * cancels the dialog, and the other two button rows are hidden.
     */
    fun showAlert(errorTitle: Int, errorMessage: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        (dialog.findViewById<View>(R.id.title) as TextView).setText(errorTitle)
        if (errorMessage == "") {
            (dialog.findViewById<View>(R.id.message) as TextView).visibility = View.GONE
        } else {
            (dialog.findViewById<View>(R.id.message) as TextView).text = errorMessage
        }
        (dialog.findViewById<View>(R.id.button1) as Button).setText(R.string.dialog_OK)

        (dialog.findViewById<View>(R.id.button1) as Button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.cancel()
            }
        })
        (dialog.findViewById<View>(R.id.button2Layout) as LinearLayout).visibility = View.GONE
        (dialog.findViewById<View>(R.id.button3Layout) as LinearLayout).visibility = View.GONE

        dialog.show()
    }

    /**
     * Takes a View parameter so it can be used as a layout onClick handler. It passes the typed
     * email under the same EMAIL key that onCreate reads here for prefilling.
     */
    fun onClickForgotPassword(view: View) {
        val activity = this@LoginActivity
        val intent = Intent(activity, ForgotPasswordActivity::class.java)
        intent.putExtra("EMAIL", (findViewById<View>(R.id.email) as AutoCompleteTextView).text.toString())
        activity.startActivity(intent)

    }

    companion object {

        /**
         * Id to identify READ_CONTACTS permission request.
         */
        private val REQUEST_READ_CONTACTS = 0
    }

}
