/*
 * Lets the user edit their given name and surname. onCreate fills both fields from
 * cyvoDor.userManager.user and shows the placeholder surname as a blank field. The save button
 * runs attemptProfileSave, which closes the screen when nothing changed, stops when there is no
 * connection, and validates the first name. It then calls updateNames asynchronously while
 * showProgress disables the button. Result dialogs built from cairn_alert_layout appear only while
 * isStarted, which is set between onStart and onStop, is true.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.hasInternet

class EditProfileActivity : AppCompatActivity() {

    /**
     * True only between onStart and onStop; the updateNames callback reads it so result dialogs
     * appear only while the activity is started.
     */
    var isStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val window = this.window
        window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)

        populateFields()
    }

    /**
     * The stored placeholder surname becomes an empty field so the user never edits it;
     * attemptProfileSave turns an empty field back into the placeholder. With no user, both fields
     * get null text.
     */
    fun populateFields() {
        findViewById<AutoCompleteTextView>(R.id.firstName).setText(this.cyvoDor.userManager.user?.givenName)
        var surName = this.cyvoDor.userManager.user?.surname
        if (surName == getString(R.string.placeholder_surName)) {
            surName = ""
        }
        findViewById<AutoCompleteTextView>(R.id.lastName).setText(surName)
    }

    /**
     * The View parameter matches the click-handler signature; the click only starts
     * attemptProfileSave.
     */
    fun onClickSaveButton(view: View) {
        attemptProfileSave()
    }

    override fun onStart() {
        super.onStart()
        isStarted = true
    }

    override fun onStop() {
        isStarted = false
        super.onStop()
    }

    /**
     * Stops at the first failing validator, so at most one alert appears per attempt; an empty
     * list returns true.
     */
    private fun validateAll(validators: List<TextViewValidator>) : Boolean {
        var ret = true
        for (validator in validators) {
            if (!validator.validate(this)) {
                ret = false
                break
            }
        }
        return ret
    }

    private fun attemptProfileSave() {
        // The unchanged check runs before the connection check, so an untouched form closes even
        // when offline.
        if (nothingHasChanged()) {
            finish()
            return
        }
        // hasInternetConnection has already shown the matching alert, so the attempt just ends
        // here.
        if (!hasInternetConnection(this)) {
            return
        }

        val firstNameValidator = FirstNameValidator(findViewById<AutoCompleteTextView>(R.id.firstName))
        if (validateAll(listOf<TextViewValidator>(firstNameValidator))) {
            val surname = findViewById<AutoCompleteTextView>(R.id.lastName).text.toString().trim()
            val firstName = findViewById<AutoCompleteTextView>(R.id.firstName).text.toString().trim()
            // An empty surname is sent as the placeholder string; populateFields and
            // nothingHasChanged map it back to empty.
            val lastName = if (surname == "") getString(R.string.placeholder_surName) else surname
            // Disables the save button until the callback runs, so repeated taps cannot send a
            // second request.
            showProgress(true)
            this.cyvoDor.userManager.updateNames(firstName, lastName)  {
                success ->
                showProgress(false)
                if (this.isStarted) {
                    if (success) {
                        val dialog = Dialog(this)
                        dialog.setContentView(R.layout.cairn_alert_layout)
                        val title = dialog.findViewById(R.id.title) as TextView
                        title.setText(R.string.profile_updated)
                        val message = dialog.findViewById(R.id.message) as TextView
                        message.visibility = View.GONE
                        val button1 = dialog.findViewById(R.id.button1) as Button
                        button1.setText(R.string.dialog_OK)
                        // Unlike the error alert, OK here also finishes the activity after a
                        // successful save.
                        button1.setOnClickListener(View.OnClickListener {
                            dialog.cancel()
                            finish()
                        })
                        // The shared alert layout has three button slots; only the first is used.
                        val layout2 = dialog.findViewById(R.id.button2Layout) as LinearLayout
                        layout2.visibility = View.GONE
                        val layout3 = dialog.findViewById(R.id.button3Layout) as LinearLayout
                        layout3.visibility = View.GONE
                        dialog.show()
                    } else {
                        showAlert(R.string.dialog_server_request_failed_title, R.string.profile_error, this)
                    }
                }
            }
        }
    }
    
    /**
     * While show is true, the save button is disabled with an empty label and the spinner is
     * visible; false hides the spinner and restores the button_save_changes label.
     */
    internal fun showProgress(show: Boolean) {
        findViewById<Button>(R.id.saveChangesButton).isEnabled = !show
        if (show) {
            findViewById<ProgressBar>(R.id.saveChangesSpinner).visibility = View.VISIBLE
            findViewById<Button>(R.id.saveChangesButton).text = ""
        } else {
            findViewById<ProgressBar>(R.id.saveChangesSpinner).visibility = View.GONE
            findViewById<Button>(R.id.saveChangesButton).text = getString(R.string.button_save_changes)
        }
    }

    /**
     * Applies the same placeholder-to-empty mapping as populateFields, so an untouched form
     * compares equal. The field text is not trimmed here, so "Ann " against a stored "Ann" counts
     * as a change.
     */
    fun nothingHasChanged() : Boolean {
        val currentFirstName = this.cyvoDor.userManager.user?.givenName
        var currentSurname = this.cyvoDor.userManager.user?.surname
        if (currentSurname == getString(R.string.placeholder_surName)) {
            currentSurname = ""
        }
        if (currentFirstName == findViewById<AutoCompleteTextView>(R.id.firstName).text.toString() &&
            currentSurname == findViewById<AutoCompleteTextView>(R.id.lastName).text.toString()) {
            return true
        }
        return false
    }

    /**
     * The airplane-mode alert takes precedence when both conditions hold. An alert is shown only
     * when the return value is false.
     */
    fun hasInternetConnection(context: Context) : Boolean {
        if (context.airplaneModeOn && !context.hasInternet) {
            showAlert(R.string.error_airplane_mode_title, R.string.error_no_internet_edit_profile, context)
        } else if (!context.hasInternet) {
            showAlert(R.string.error_no_internet_title, R.string.error_no_internet_edit_profile, context)
        }
        return context.hasInternet
    }

    /**
     * Builds a one-button alert on the given context; OK only dismisses it and leaves the activity
     * open.
     */
    fun showAlert(errorTitle: Int, errorMessage: Int, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        val title = dialog.findViewById(R.id.title) as TextView
        title.setText(errorTitle)
        val message = dialog.findViewById(R.id.message) as TextView
        message.setText(errorMessage)
        val button1 = dialog.findViewById(R.id.button1) as Button
        button1.setText(R.string.dialog_OK)
        button1.setOnClickListener(View.OnClickListener {
            dialog.cancel()
        })
        val layout2 = dialog.findViewById(R.id.button2Layout) as LinearLayout
        layout2.visibility = View.GONE
        val layout3 = dialog.findViewById(R.id.button3Layout) as LinearLayout
        layout3.visibility = View.GONE
        dialog.show()
    }

    /**
     * Subclasses implement validate and report failures through showAlert, which also moves focus
     * back to the checked field.
     */
    abstract class TextViewValidator(val textView: TextView) {

        fun getFieldString() : String {
            return textView.text.toString()
        }

        abstract fun validate(context: Context): Boolean

        fun showAlert(errorTitle: Int, errorMessage: Int, context: Context) {
            val dialog = Dialog(context)
            dialog.setContentView(R.layout.cairn_alert_layout)
            val title = dialog.findViewById(R.id.title) as TextView
            title.setText(errorTitle)
            val message = dialog.findViewById(R.id.message) as TextView
            message.setText(errorMessage)
            val button1 = dialog.findViewById(R.id.button1) as Button
            button1.setText(R.string.dialog_OK)
            button1.setOnClickListener(View.OnClickListener {
                dialog.cancel()
            })
            val layout2 = dialog.findViewById(R.id.button2Layout) as LinearLayout
            layout2.visibility = View.GONE
            val layout3 = dialog.findViewById(R.id.button3Layout) as LinearLayout
            layout3.visibility = View.GONE
            dialog.show()
            // move focus back to the field that failed validation
            textView.requestFocus()
        }
    }

    class FirstNameValidator(textView: TextView) : TextViewValidator(textView) {
        override fun validate(context: Context): Boolean {
            // Whitespace-only input fails: "  " trims to "" and shows the missing-name alert.
            if (TextUtils.isEmpty(getFieldString().trim())) {
                showAlert(R.string.error_name_missing_title, R.string.error_first_name_missing, context)
                return false
            }
            return true
        }
    }
}
