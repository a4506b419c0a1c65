/*
 * Shows the signed-in user's profile, with name, email, a password row, the subscription state, a
 * free-trial notice and a round-cropped photo, all read from the shared cyvoDor object and its
 * userManager. The labelled rows are built by formatField, which sets the label in a bold font
 * above its value. Fields are refilled in onStart. The activity registers itself as the
 * photo-change delegate only between onResume and onPause, so new photo URLs are applied while it
 * is in the foreground. Photo changes go through profilePhotoManager for permissions and results;
 * other rows open editing screens, the Play subscriptions page, a share sheet or a sign-out
 * dialog.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ShareActionProvider
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.hasInternet
import com.squareup.phrase.Phrase

/**
 * Implements ProfilePhotoChangeDelegate so userManager can push new photo URLs through
 * onProfilePhotoChange.
 */
class MyProfileActivity : AppCompatActivity(), ProfilePhotoChangeDelegate {
    /**
     * When non-null, this provider is handed the share intent built in setShareIntent.
     */
    private var shareActionProvider: ShareActionProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)
        setSupportActionBar(findViewById(R.id.toolbar3))
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        this.window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)

        //hide sign out if user is in an active cairn
        if (cyvoDor.activeCairn != null) {
            // Signing out is not offered while a cairn is active.
            findViewById<TextView>(R.id.signOut2).visibility = View.GONE
        }

        val numberOfDaysLeft = cyvoDor.userManager.user?.isFree
        // Comparing with true also covers a null user, which takes the else branch and hides the
        // trial notice.
        if (numberOfDaysLeft == true) {
            findViewById<TextView>(R.id.freeTrial).text = getTrialPeriodText()
            findViewById<TextView>(R.id.freeTrial).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.freeTrial).visibility = View.GONE
        }
    }
    override fun onResume() {
        super.onResume()
        // Paired with onPause: the delegate is set only while this activity is in the foreground.
        cyvoDor.userManager.profilePhotoChangeDelegate = this
    }

    override fun onPause() {
        // Cleared before super.onPause so userManager stops calling into this activity once it
        // leaves the foreground.
        cyvoDor.userManager.profilePhotoChangeDelegate = null
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning from the edit screens shows updated values.
        populateFields()
    }

    fun populateFields() {

        var name: String? = cyvoDor.userManager.user?.givenName
        // The surname is appended only when it differs from the placeholder surname resource, so a
        // placeholder is never shown after the given name.
        if (cyvoDor.userManager.user?.surname != getString(R.string.placeholder_surName)) {
            name += " " + cyvoDor.userManager.user?.surname
        }
        val email: String? = cyvoDor.userManager.user?.email

        // A null value leaves that TextView's text as it was.
        if (name != null) {
            val template = getString(R.string.profile_name)
            findViewById<TextView>(R.id.profileName).text = formatField(template, name)
        }
        if (email != null) {
            val template = getString(R.string.profile_email)
            findViewById<TextView>(R.id.profileEmail).text = formatField(template, email)
        }


        //set password
        val template2 = getString(R.string.profile_password)
        findViewById<TextView>(R.id.profilePassword).text = formatField(template2, getString(R.string.profile_password_detail))


        //set subscription preferences
        if (cyvoDor.hasActiveSubscription()) {
            val manageSubscription = getString(R.string.profile_manage_subscription)
            val cairnPremium = getString(R.string.profile_cairn_premium)
            // Here the premium text is the bold label and the manage-subscription text is the
            // value below it.
            findViewById<TextView>(R.id.profileSubscribe).text = formatField(cairnPremium, manageSubscription)
        } else {
            findViewById<TextView>(R.id.profileSubscribe).visibility = View.GONE
            findViewById<View>(R.id.dividerProfile).visibility = View.GONE
        }


        // Set profile photo
        replaceProfilePhoto(cyvoDor.userManager.profilePhotoUrl)
    }

    override fun onProfilePhotoChange(newValue: String) {
        replaceProfilePhoto(newValue)
    }

    private fun replaceProfilePhoto(profilePhotoUrl: String) {
        // An empty URL skips loading, so the view keeps its current image.
        if (profilePhotoUrl != "") {
            Glide.with(this)
                    .load(profilePhotoUrl)
                    .apply(RequestOptions.circleCropTransform()).into((findViewById<ImageView>(R.id.profilePhoto)))
        }
    }

    fun formatField(label: String, value: String): SpannableStringBuilder {
        // The label and value are joined with a newline. For example, with label "Name" the text
        // is "Name\n" plus the value.
        val str = SpannableStringBuilder("$label\n$value")
        val font = ResourcesCompat.getFont(this, (R.font.nexa_bold))
        // The bold span covers indices 0 up to label.length, so "Name" gets indices 0–3 and the
        // value after the newline keeps the default font. EXCLUSIVE_EXCLUSIVE keeps text inserted
        // at either edge outside the span.
        str.setSpan(CustomTypefaceSpan(font), 0, label.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return str
    }

    private fun getTrialPeriodText(): String {

        val numberOfDaysLeft = cyvoDor.userManager.user?.getFreeTrialDaysRemaining()?.toInt()
        // Zero and one days each get their own string. Any other count, such as 5, fills the
        // "days" key of the Phrase template with "5".
        if (numberOfDaysLeft == 0) {
            return getString(R.string.settings_trial_period_last_day)
        } else if (numberOfDaysLeft == 1) {
            return getString(R.string.settings_trial_period_one_more_day)
        } else {
            val trialText = Phrase.from(resources, R.string.settings_trial_period).put("days", numberOfDaysLeft.toString()).format().toString()
            return trialText
        }
    }

    fun onClickProfilePhoto(view: View) {
        if (!hasInternet) {
            showAlert(R.string.error_no_internet_title, getString(R.string.error_no_internet_edit_profile_photo))
        } else {
            // The menu is anchored to the photo view and centred horizontally on it.
            val popup = PopupMenu(this, findViewById<ImageView>(R.id.profilePhoto), Gravity.CENTER_HORIZONTAL)
            popup.inflate(R.menu.set_profile_photo_menu)
            popup.setOnMenuItemClickListener { item: MenuItem ->
                when (item.itemId) {
                    R.id.action_select_from_gallery -> this.cyvoDor.userManager.profilePhotoManager.askPermissionToAccessGallery(this, this)
                    R.id.take_photo -> this.cyvoDor.userManager.profilePhotoManager.askPermissionToAccessCamera(this, this)
                }
                // Returning true marks every item click as handled.
                true
            }
            popup.show()
        }
    }

    fun onClickName(view: View) {
        this.startActivity(Intent(this, EditProfileActivity::class.java))
    }

    fun onClickManageSubscription(view: View) {
        // Reads the SKU of the first entry in activeSubscriptions and puts it, with the package
        // name, into the query of the Play subscriptions URL.
        val subscriptionId = cyvoDor.activeSubscriptions[0].sku
        val subscriptionUrl = "https://play.google.com/store/account/subscriptions"+"?sku=$subscriptionId&package=com.cyvodor.cairn"
        this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(subscriptionUrl)))
    }

    fun onClickEmail(view: View) {
        this.startActivity(Intent(this, EditEmailActivity::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The internet check runs before any result is passed on, so no result reaches
        // profilePhotoManager while offline.
        if (!hasInternet) {
            showAlert(R.string.error_no_internet_title, getString(R.string.error_no_internet_edit_profile_photo))
        } else {
            // profilePhotoManager handles the request and result codes and returns an error, or
            // null when there is nothing to report.
            val error = cyvoDor.userManager.profilePhotoManager.handleActivityResult(requestCode, resultCode, data, this)
            if (error != null) {
                this.showAlert(R.string.dialog_image_error, error.localizedMessage)
            }
        }
    }

    /**
     * Shows a single-button dialog from the shared alert layout. The second and third button rows
     * are hidden, and OK only dismisses.
     */
    private fun showAlert(titleId: Int, message: String) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(titleId)
        dialog.findViewById<TextView>(R.id.message).text = message
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        dialog.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first entry of grantResults is checked, and only for ProfilePhotoManager's
        // permission code.
        if (requestCode == ProfilePhotoManager.PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.pickImageFromGallery()
            }
        }
    }

    private fun pickImageFromGallery() {
        //Intent to pick image
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        // The picked image comes back in onActivityResult with IMAGE_PICK_CODE, which passes it to
        // handleActivityResult.
        startActivityForResult(intent, ProfilePhotoManager.IMAGE_PICK_CODE)
    }

    fun onClickPassword(view: View) {
        this.startActivity(Intent(this, ChangePasswordActivity::class.java))
    }

    fun onClickSignOut(view: View) {
        // While the track recorder is in any state other than NoTrack, an OK-only notice is shown
        // instead of the sign-out confirmation.
        if (cyvoDor.trackRecorder.state != TrackRecorderState.NoTrack) {
            val builder = Dialog(this)
            builder.setContentView(R.layout.cairn_alert_layout)
            builder.findViewById<TextView>(R.id.title).setText((R.string.no_logout_tracking_title))
            builder.findViewById<TextView>(R.id.message).setText(R.string.no_logout_tracking_message)


            builder.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
            builder.findViewById<Button>(R.id.button1).setOnClickListener {
                builder.dismiss()
            }
            builder.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
            builder.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
            builder.show()

        } else {
            val builder = Dialog(this)
            builder.setContentView(R.layout.cairn_alert_layout)
            builder.findViewById<TextView>(R.id.title).setText(R.string.sign_out_title)
            // The confirmation shows only a title, a Sign out button and a Cancel button.
            builder.findViewById<TextView>(R.id.message).visibility = View.GONE

            builder.findViewById<Button>(R.id.button1).setText(R.string.sign_out)
            builder.findViewById<Button>(R.id.button1).setOnClickListener {
                builder.dismiss()
                // The dialog is dismissed before logging out, and the activity is then left
                // through the new task started in performLogOut.
                this.performLogOut()
            }

            builder.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)
            builder.findViewById<Button>(R.id.button2).setOnClickListener {
                builder.dismiss()
            }
            builder.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
            builder.show()
        }
    }

    fun performLogOut() {
        // userManager is logged out before the onboarding screen is started.
        cyvoDor.userManager.logout(this)
        val intent = Intent(this, OnboardingStartActivity::class.java)
        // CLEAR_TASK is set together with NEW_TASK, so the back stack is cleared.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    fun onClickTellFriends(view: View) {
        this.setShareIntent()
    }

    private fun setShareIntent() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_title))
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_message))
        shareActionProvider?.setShareIntent(shareIntent)
        // The plain-text ACTION_SEND intent carries the sharing subject and message and is started
        // directly, so the system chooses the receiving app.
        this.startActivity(shareIntent)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like back. Returning true tells the framework the navigation
        // was handled.
        onBackPressed()
        return true
    }
}
