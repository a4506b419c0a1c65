/*
 * Lets the user choose how to get into the app: Facebook login, email sign-up or log-in, or
 * skipping as a guest. onCreate sets which links and buttons show from the PROMPT and ALLOW_SKIP
 * extras, then registers a Facebook callback on a CallbackManager. onActivityResult passes results
 * to that manager, which calls the callback. A successful login sends the access token to
 * userManager.facebookLogin2, and its reply either shows an alert or goes on to
 * launchAuthenticatedActivity. showFacebookLoginProgress(true) swaps the Facebook button for a
 * spinner, and every failure path turns it back off.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.hasInternet
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import unnamed.BackgroundImageManager

class CreateAccountTypeActivity : FacebookLoginAppCompatActivityBase() {
    /**
     * When a pending login is cancelled, the Facebook button is restored so its spinner is not
     * left running.
     */
    override fun cancelPendingLogin() {
        super.cancelPendingLogin()
        showFacebookLoginProgress(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account_type)
        BackgroundImageManager.setBackgroundImage(window, findViewById<ImageView>(R.id.backgroundPhoto), this, BackgroundImageManager.standardBlurRadius)
        val prompt = intent.getStringExtra("PROMPT")
        // An empty PROMPT keeps the layout's default prompt text.
        if (prompt != "") findViewById<TextView>(R.id.prompt).text = prompt
        // show an alternative subtext, hide the sign in link
        if (intent.getBooleanExtra("ALLOW_SKIP", false)) {
            findViewById<TextView>(R.id.subtext).visibility = View.VISIBLE
            findViewById<TextView>(R.id.guestLink).visibility = View.VISIBLE
            findViewById<TextView>(R.id.loginLink).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.loginLink).visibility = View.VISIBLE
            findViewById<TextView>(R.id.subtext).visibility = View.GONE
            // INVISIBLE, unlike GONE, keeps the guest link's space in the layout.
            findViewById<TextView>(R.id.guestLink).visibility = View.INVISIBLE
        }
        // This runs after the ALLOW_SKIP block, so on the log-in prompt it overrides the loginLink
        // visibility set there and shows the email log-in button instead of sign-up.
        if (prompt == getString(R.string.settings_log_in)) {
            findViewById<Button>(R.id.emailButtonLogIn).visibility = View.VISIBLE
            findViewById<Button>(R.id.emailButtonSignUp).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.loginLink).visibility = View.INVISIBLE
        } else {
            findViewById<Button>(R.id.emailButtonLogIn).visibility = View.INVISIBLE
            findViewById<Button>(R.id.emailButtonSignUp).visibility = View.VISIBLE
        }

        // The manager is created before the callback is registered on it; onActivityResult
        // forwards results to it, and that is how the callbacks below get invoked.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    // Callbacks are ignored once callbackManager has been set back to null.
                    if (callbackManager == null) return
                    handleSignInResultFacebook(loginResult)
                }

                override fun onCancel() {
                    if (callbackManager == null) return
                    showFacebookLoginProgress(false)
                }

                override fun onError(exception: FacebookException) {
                    if (callbackManager == null) return

                    // The exception may carry no message; in that case the generic Facebook error
                    // text is shown instead.
                    val error = exception.message

                    if (error != null) {
                        showAlert(R.string.facebook_login_exception, error, findViewById<Button>(R.id.facebookButton).context)
                    } else {
                        showAlert(
                            R.string.facebook_login_exception,
                            getString(R.string.facebook_login_exception_message),
                            findViewById<Button>(R.id.facebookButton).context
                        )
                    }
                    // The button is restored whichever alert text was used.
                    showFacebookLoginProgress(false)
                }
            })

        // underline the part of the text that indicates they agree to the terms and privacy policy
        formatTermsPrivacyLink()
    }

    /**
     * Builds "<you_agree_to> <terms_privacy_policy>" and underlines only the second part; for
     * example, a 12-character preText puts the span from index 13 to the end, skipping the joining
     * space.
     */
    fun formatTermsPrivacyLink() {
        val preText: String = getString(R.string.you_agree_to)
        val boldText: String = getString(R.string.terms_privacy_policy)
        val text = "$preText $boldText"
        val spannableString = SpannableStringBuilder(text)
        spannableString.setSpan(
            UnderlineSpan(),
            preText.length + 1,
            text.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        findViewById<TextView>(R.id.termsPrivacyLink).text = spannableString
    }

    /**
     * Shows the shared cairn_alert_layout dialog with a single OK button that cancels it and with
     * the second and third button rows hidden; title is a string resource id, while message is
     * plain text.
     */
    fun showAlert(title: Int, message: String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(title)
        dialog.findViewById<TextView>(R.id.message).text = message

        //set up dialog
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener {
            dialog.cancel()
        }
        dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
        dialog.show()
    }

    /**
     * Without forwarding to callbackManager, the Facebook login result would never reach the
     * callback registered in onCreate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (callbackManager != null) {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The toolbar up arrow acts the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    fun onClickLogIn(view: View) {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }

    /**
     * If there is no connection, hasInternetConnection has already shown an alert and nothing else
     * happens; otherwise the spinner shows before the login asks for the public_profile and email
     * permissions.
     */
    fun onClickFacebookButton(view: View) {
        if (hasInternetConnection(this)) {
            showFacebookLoginProgress(true)
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
        }
    }

    /**
     * Picks the alert title: the airplane-mode title only when airplane mode is on and there is no
     * internet, otherwise the no-internet title; for example, airplane mode on with Wi-Fi
     * connected shows no alert and returns true.
     */
    fun hasInternetConnection(context: Context): Boolean {
        if (context.airplaneModeOn && !context.hasInternet) {
            showAlert(
                R.string.error_airplane_mode_title,
                getString(R.string.error_no_internet),
                context
            )
        } else if (!context.hasInternet) {
            showAlert(
                R.string.error_no_internet_title,
                getString(R.string.error_no_internet),
                context
            )
        }
        return context.hasInternet
    }

    /**
     * The handler returned by facebookLogin2 is kept in loginResponseHandler; on success the
     * spinner is left on because the app moves to another screen.
     */
    fun handleSignInResultFacebook(loginResult: LoginResult) {
        val userManager = this.cyvoDor.userManager
        loginResponseHandler = (
            userManager.facebookLogin2(loginResult.accessToken.token) { error: LoginError?, user: User? ->
                if (error != null) {
                    showFacebookLoginProgress(false)
                    displayErrorDialog(error)
                } else if (user == null) {
                    showFacebookLoginProgress(false)
                    showAlert(
                        R.string.dialog_server_request_failed_title,
                        getString(R.string.error_server_fail_no_message_returned),
                        this
                    )
                } else {
                    launchAuthenticatedActivity()
                }
            }
        )
    }

    fun displayErrorDialog(error: LoginError) {
        val defaultMessage = getString(R.string.error_server_fail_no_message_returned)
        // An empty userMessage falls back to the generic server-failure text.
        showAlert(R.string.dialog_server_request_failed_title,
            if (error.userMessage != "") error.userMessage else defaultMessage,
            this)
    }

    /**
     * Routes by preference flags: RETURN_TO_START_CAIRN opens StartCairnActivity on top of this
     * screen without finishing it, RETURN_TO_DOWNLOAD_MAP is cleared so it applies once, and
     * otherwise MainActivity starts in a fresh task.
     */
    fun launchAuthenticatedActivity() {
        if (this.boolPref["RETURN_TO_START_CAIRN"] == true) {
            val startCairnIntent = Intent(this, StartCairnActivity::class.java)
            startActivity(startCairnIntent)
        } else if (this.boolPref["RETURN_TO_DOWNLOAD_MAP"] == true) {
            this.boolPref["RETURN_TO_DOWNLOAD_MAP"] = false
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP brings an existing MainActivity forward and removes the activities stacked
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        } else {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the task, so pressing back cannot return to the
            // sign-up screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }

    fun showSkipRegistrationProgress(show: Boolean) {
        if (show) {
            findViewById<ProgressBar>(R.id.skipRegistrationSpinner).visibility = View.VISIBLE
            // The link text is blanked so the spinner shows in its place.
            findViewById<TextView>(R.id.guestLink).text = ""
        } else {
            findViewById<ProgressBar>(R.id.skipRegistrationSpinner).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.guestLink).text = getString(R.string.skip_registration)
        }
    }

    fun showFacebookLoginProgress(show: Boolean) {
        if (show) {
            findViewById<ProgressBar>(R.id.facebookSpinner).visibility = View.VISIBLE
            findViewById<Button>(R.id.facebookButton).text = ""
        } else {
            findViewById<ProgressBar>(R.id.facebookSpinner).visibility = View.INVISIBLE
            findViewById<Button>(R.id.facebookButton).text = getString(R.string.facebook)
        }
        // Disabling the Facebook and email sign-up buttons during a login blocks a second login
        // from starting.
        findViewById<Button>(R.id.facebookButton).isEnabled = !show
        findViewById<Button>(R.id.emailButtonSignUp).isEnabled = !show
    }

    fun onClickEmailButtonSignUp(view: View) {
        val intent = Intent(this, EmailSignUpActivity::class.java)
        startActivity(intent)
    }

    fun onClickTermsPrivacy(view: View) {
        val intent = Intent(this, TermsOfServiceActivity::class.java)
        startActivity(intent)
    }

    /**
     * Marks the user as a guest and opens MainActivity in a cleared task, which also removes this
     * activity without a finish call.
     */
    fun onClickGuest(view: View) {
        showSkipRegistrationProgress(true)
        this.boolPref["GUEST"] = true
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
}
