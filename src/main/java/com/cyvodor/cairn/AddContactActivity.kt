/*
 * Lets the user pick emergency contacts either from the address book or by typing a name with an
 * email or phone number, and then hands the chosen list on. The READ_CONTACTS permission decides
 * which form is shown: granted leads to the search UI, denied leads to the manual name entry form.
 * Search results come from a Contactables query that runs on every keystroke and fill a
 * RecyclerView. Every accepted contact goes through addContact, which keeps safetyContactsToSave
 * and the child views of selectedContactsLayout in the same order. saveContactsAndContinue stores
 * the list in PreStartCairnManager and SafetyCircle and then routes according to the intent
 * extras.
 */
package com.cyvodor.cairn

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.getSimCountryCode
import com.cyvodor.cairn.util.isValidEmail
import com.cyvodor.cairn.util.isValidPhoneNumber
import com.cyvodor.cairn.util.parseWithContext
import com.cyvodor.cairn.util.setFinishListener
import com.cyvodor.cairn.util.updateDataSet
import com.cyvodor.cairn.util.useNoSelectAdapter
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.squareup.phrase.Phrase

import kotlinx.android.synthetic.main.activity_add_contact.*
import kotlinx.android.synthetic.main.cairn_alert_layout.*

import unnamed.BackgroundImageManager

class AddContactActivity : AppCompatActivity() {

    /**
     * Only setUpSearch sets this to true, and nothing resets it. resetForm reads it to decide
     * whether to go back to the search UI or to manual name entry.
     */
    var permissionToReadContacts: Boolean = false
    /**
     * Contacts picked in this screen, kept in the same order as the compact views in
     * selectedContactsLayout. That shared order lets addContact find a duplicate's view by its
     * list index.
     */
    var safetyContactsToSave: MutableList<SafetyContact> = mutableListOf()
    /**
     * Set in addContact and cleared in removeContact. While it is true, the layout listener
     * scrolls the selected-contacts strip to the far right.
     */
    var addingContact: Boolean = false
    /**
     * The view addContact just inflated, kept at alpha 0 until the next layout pass fades it in.
     * The layout listener then clears it so the same view is not faded in twice.
     */
    var newContactView: View? = null
    /**
     * The current search results. The RecyclerView click handler looks its position up in this
     * list, so the list must be replaced together with each updateDataSet call.
     */
    var addressBookContactItems: List<AddressBookContactItem> = listOf()

    private fun checkContactPermissions() {
        // Before Android M the permission is granted at install time, so the search UI is set up
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), PERMISSIONS_REQUEST_READ_CONTACTS)
            } else {
                setUpSearch()
            }
        } else {
            setUpSearch()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // leads to the manual name entry form.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setUpSearch()
            } else {
                setUpNameEntry()
            }
        }
    }

    fun phoneNumberTypeCodeToResourceId(phoneNumberTypeCode: Int): Int =
        if (phoneNumberTypeCode in phoneNumberTypeCodeResourceIds.indices) {
            phoneNumberTypeCodeResourceIds[phoneNumberTypeCode]
        } else {
            phoneNumberTypeCodeResourceIds[0]
        }

    /**
     * Returns one item per matching email or phone row, sorted by display name, or an empty list
     * for a blank query or a null cursor.
     */
    fun findMatchingContacts(searchString: String): List<AddressBookContactItem> {
        val contacts = mutableListOf<AddressBookContactItem>()
        // Digits with an optional leading minus count as numeric, so "555" does and "555 01" does
        // not.
        val searchStringIsPhoneNumber = searchString.matches(Regex("-?\\d+"))
        if (!searchString.isBlank()) {
            var mimetypeColumnIndex: Int
            val projection =
                arrayOf<String>(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.DATA1,
                    ContactsContract.Data.DATA2,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.Data.PHOTO_THUMBNAIL_URI,
                    ContactsContract.Data.PHOTO_URI
                )
            val selection: String
            val selectionArgs: Array<String>
            var displayNameIndex: Int
            var phoneOrEmailIndex: Int
            var phoneOrEmailTypeIndex: Int
            var phoneOrEmailLabelIndex: Int
            var thumbnailUriIndex: Int
            var photoUriIndex: Int

            // Numeric searches also match anywhere inside the phone number or email
            if (searchStringIsPhoneNumber) {
                selection =
                    "((" +
                    ContactsContract.Data.DATA1 +
                    " like ?) or (" +
                    ContactsContract.Data.DISPLAY_NAME +
                    " like ?) or (" +
                    ContactsContract.Data.DISPLAY_NAME +
                    " like ?) or (" +
                    ContactsContract.Data.DATA1 +
                    " like ?)) and (" +
                    ContactsContract.Data.MIMETYPE +
                    " in (?, ?))"
                selectionArgs =
                    arrayOf(
                        "%" + searchString + "%",
                        searchString + "%",
                        "% " + searchString + "%",
                        searchString + "%",
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
            } else {
                selection =
                    "((" +
                    ContactsContract.Data.DISPLAY_NAME +
                    " like ?) or (" +
                    ContactsContract.Data.DISPLAY_NAME +
                    " like ?) or (" +
                    ContactsContract.Data.DATA1 +
                    " like ?)) and (" +
                    ContactsContract.Data.MIMETYPE +
                    " in (?, ?))"
                selectionArgs =
                    arrayOf(
                        searchString + "%",
                        "% " + searchString + "%",
                        searchString + "%",
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
            }

            val uri: Uri = ContactsContract.CommonDataKinds.Contactables.CONTENT_URI
            val cursor: Cursor? =
                contentResolver.query(uri, projection, selection, selectionArgs, ContactsContract.Data.DISPLAY_NAME)
            if (cursor != null) {
                mimetypeColumnIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)
                displayNameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)
                // Phone.NUMBER and Email.ADDRESS are both the DATA1 column, so this one index
                // reads either value.
                phoneOrEmailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                phoneOrEmailTypeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                phoneOrEmailLabelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)
                thumbnailUriIndex = cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI)
                photoUriIndex = cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI)
                // Rows already kept are recorded here, so an identical item from a repeated Data
                // row is added only once. The check relies on AddressBookContactItem's equality,
                // and the list keeps the cursor's name order.
                val addedContacts = mutableSetOf<AddressBookContactItem>()
                while (cursor.moveToNext()) {
                    val displayName = cursor.getString(displayNameIndex) ?: ""
                    val emailOrPhoneNumber = cursor.getString(phoneOrEmailIndex) ?: ""
                    val mimeType = cursor.getString(mimetypeColumnIndex) ?: ""
                    var typeLabel = cursor.getString(phoneOrEmailLabelIndex) ?: ""
                    var photoUri: String? = null
                    // The thumbnail is preferred and the full photo is the fallback. If neither
                    // column holds a string, photoUri stays null and glideImageTo shows the
                    // placeholder.
                    for (i in listOf(thumbnailUriIndex, photoUriIndex)) {
                        if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                            photoUri = cursor.getString(i)
                            break
                        }
                    }
                    val contact =
                        if (mimeType == ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) {
                            // Email rows fill only the email slot and are never treated as mobile.
                            AddressBookContactItem(displayName, null, emailOrPhoneNumber, typeLabel, false, photoUri)
                        } else {
                            val typeCode = cursor.getInt(phoneOrEmailTypeIndex)
                            val isMobile = typeCode == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                            // Code 0 is TYPE_CUSTOM, which uses the user's own label. If that
                            // label is blank, the label for code 1 is shown instead. Any other
                            // code maps straight to the platform's label for that code.
                            typeLabel = if (typeCode == 0) {
                                if (typeLabel.isBlank())
                                    getString(
                                        phoneNumberTypeCodeToResourceId(
                                            1
                                        )
                                    )
                                else typeLabel
                            } else {
                                getString(
                                    phoneNumberTypeCodeToResourceId(typeCode)
                                )
                            }
                            AddressBookContactItem(displayName, emailOrPhoneNumber, null, typeLabel, isMobile, photoUri)
                        }
                    if (!addedContacts.contains(contact)) {
                        contacts.add(contact)
                        addedContacts.add(contact)
                    }
                }
                // The cursor is closed only after every row has been read. An exception inside the
                // loop would skip this close.
                cursor.close()
            }
        }
        return contacts
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contact)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        BackgroundImageManager.setBackgroundImage(window, backgroundPhoto, this, BackgroundImageManager.standardBlurRadius)

        // Depending on the permission, this builds either the search UI or the name entry form
        // before the listeners below are attached.
        checkContactPermissions()

        // On the form that setUpNameEntry focuses, Done on the name field moves focus to its
        // email-or-phone field instead of submitting.
        name1.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_NULL -> {
                    showSoftKeyboard(emailOrPhone1)
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        // Done on the second field of that form submits it, exactly like its add button.
        emailOrPhone1.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_NULL -> {
                    OnClickTextEntryAddButton(add_button_text_entry)
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        // On the form that setUpTextEntry focuses, Done on the email-or-phone field submits it,
        // exactly like its save button.
        emailOrPhone.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_NULL -> {
                    OnClickSaveButton(add_button)
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        contactsRecyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Hide the soft keyboard when the list is scrolled
                    currentFocus?.let { focusedView ->
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                        imm?.hideSoftInputFromWindow(focusedView.windowToken, 0)
                    }
                }
            }
        )

        // Runs after addContact has added a view at alpha 0. Scrolling right once the new width is
        // known keeps the newest contact in view, and only then does the view fade in.
        selectedContactsLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (!addingContact) return
                selectedContactsScrollView.removeOnLayoutChangeListener(this)
                selectedContactsScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT)
                newContactView?.let { contactView ->
                    fadeIn(contactView)
                }
                newContactView = null
            }
        })
    }

    /**
     * Brings a view from transparent to fully opaque over 250 ms. The end listener sets alpha to 1
     * again so the view finishes fully visible.
     */
    fun fadeIn(view: View) {
        view.visibility = View.VISIBLE
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate()
            ?.setDuration(250)
            ?.alpha(1f)
            ?.setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.alpha = 1f
                    }
                }
            )
    }

    /**
     * Switches to the form with the separate name field, hides the search UI and the done
     * checkmark, and focuses that name field. checkQueryTextSubmit calls it to ask for a name when
     * the query was a phone number.
     */
    fun setUpTextEntry() {
        contactSearchView.visibility = View.GONE
        contactsRecyclerView.visibility = View.GONE
        doneButtonCheckmark.visibility = View.GONE
        contactSearchView.isIconified = true
        contactTextInputLayout.visibility = View.GONE
        addNameLayout.visibility = View.VISIBLE
        showSoftKeyboard(name)
    }

    fun showSoftKeyboard(view: View) {
        // The keyboard is shown only if the view actually took focus.
        if (view.requestFocus()) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Used when contacts can't be read: hides the search UI and focuses the name field of the
     * other entry form.
     */
    fun setUpNameEntry() {
        contactSearchView.visibility = View.GONE
        contactsRecyclerView.visibility = View.GONE
        contactSearchView.isIconified = true
        addNameLayout.visibility = View.GONE
        contactTextInputLayout.visibility = View.VISIBLE
        showSoftKeyboard(name1)
    }

    /**
     * If any contacts are still waiting to be saved, the user is asked first. Otherwise the screen
     * simply goes back.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (safetyContactsToSave.size > 0) {
            promptToSaveSelectedContacts()
            return true
        } else {
            onBackPressed()
            return true
        }
    }

    fun addContact(safetyContact: SafetyContact) {
        // SafetyContact equality decides what counts as a duplicate. The index lookup works
        // because each contact's view was added to selectedContactsLayout at the same position as
        // the contact in the list.
        if (safetyContactsToSave.contains(safetyContact)) {
            // Highlight the already added contact
            val index = safetyContactsToSave.indexOf(safetyContact)
            val existingContactView = selectedContactsLayout.getChildAt(index)
            flashView(existingContactView)
            resetForm()
            return
        }
        val contactViewLayout = LayoutInflater.from(this).inflate(R.layout.layout_safety_contact_compact, selectedContactsLayout, false)
        contactViewLayout.alpha = 0f
        val firstName = contactViewLayout.findViewById<TextView>(R.id.firstName)
        // Shows only the first word of the name: "Ann Lee" becomes "Ann", and a name with no space
        // is shown whole.
        firstName.text = safetyContact.displayName.substringBefore(" ")

        addingContact = true
        newContactView = contactViewLayout

        // The view and the list entry are appended together so their indices stay aligned.
        // removeContact removes both.
        selectedContactsLayout.addView(contactViewLayout)
        safetyContactsToSave.add(safetyContact)
        val compactImageView = contactViewLayout.findViewById<ImageView>(R.id.profilePicCompact)
        glideImageTo(contactViewLayout, compactImageView, safetyContact.photoUri)
        val deleteButton = contactViewLayout.findViewById<ImageView>(R.id.deleteButton)
        deleteButton.setOnClickListener {
            removeContactWithAnimation(contactViewLayout, safetyContact)
        }
        // The form is cleared after both a new add and a duplicate, so the user can enter the next
        // contact straight away.
        resetForm()
    }

    /**
     * Draws attention to an existing contact by fading it out over 250 ms and then running fadeIn
     * to bring it back.
     */
    fun flashView(view: View) {
        view.alpha = 1f
        view.animate()
            ?.setDuration(250)
            ?.alpha(0f)
            ?.setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        fadeIn(view)
                    }
                }
            )
    }

    /**
     * "No" leaves without saving. "Yes" saves first through saveContactsAndContinue, which can
     * start the next screen, and then goes back. Button three is hidden.
     */
    fun promptToSaveSelectedContacts() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.title.setText(R.string.prompt_save_contacts)
        dialog.message.visibility = View.GONE
        dialog.button1.setText(R.string.prompt_save_contacts_no)
        dialog.button1.setOnClickListener {
            onBackPressed()
            dialog.dismiss()
        }
        dialog.button2.setText(R.string.prompt_save_contacts_yes)
        dialog.button2.setOnClickListener {
            saveContactsAndContinue()
            onBackPressed()
            dialog.dismiss()
        }
        dialog.button3Layout.visibility = View.GONE
        dialog.show()
    }

    /**
     * First step of removal: a 250 ms fade-out. When it ends, animateScrollview collapses the
     * view's width.
     */
    fun removeContactWithAnimation(view: View, safetyContact: SafetyContact) {
        view.alpha = 1f
        view.animate()
            ?.setDuration(250)
            ?.alpha(0f)
            ?.setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        animateScrollview(view, safetyContact)
                    }
                }
            )
    }

    fun animateScrollview(view: View, safetyContact: SafetyContact) {
        // The width shrinks from its measured size to 0, for example 120 px to 0 over 500 ms,
        // easing out. This lets the neighbouring contacts slide over before the view is removed.
        val animator = ValueAnimator.ofFloat(view.measuredWidth.toFloat(), 0f)
        // Shrink the view's width so the remaining contacts slide over
        animator.addUpdateListener { valueAnimator ->
            view.layoutParams.width = (valueAnimator.animatedValue as Float).toInt()
            view.requestLayout()
        }
        animator.setFinishListener {
            // The contact is removed from the list and from the layout only after the collapse has
            // finished.
            removeContact(safetyContact, view)
        }
        animator.interpolator =
            DecelerateInterpolator(1.5f)
        animator.duration = 500
        animator.start()
    }

    fun removeContact(
        safetyContact: SafetyContact,
        compactContactView: View
    ) {
        safetyContactsToSave.remove(safetyContact)
        // Turns off the auto-scroll to the right so the layout changes caused by removal don't
        // jump the strip to its end.
        addingContact = false
        selectedContactsLayout.removeView(compactContactView)
    }

    fun resetForm() {
        name1.setText("")
        emailOrPhone1.setText("")
        name.setText("")
        emailOrPhone.setText("")
        // The second argument false clears the query without submitting it.
        contactSearchView.setQuery("", false)

        if (permissionToReadContacts) { setUpSearch() } else { setUpNameEntry() }

        // This only ever shows the checkmark, once at least one contact is pending. setUpTextEntry
        // is what hides it.
        if (safetyContactsToSave.size > 0) { doneButtonCheckmark.visibility = View.VISIBLE }
    }

    fun addContact(contactSelected: AddressBookContactItem) {
        addContact(contactSelected.toSafetyContact(this))
    }

    fun addContactIfSafe(contactSelected: AddressBookContactItem) {
        // A phone number whose type is not mobile needs the user to confirm it is a mobile before
        // it is added. Emails and mobile numbers are added at once.
        if (contactSelected.phone != null && !contactSelected.isMobile) {
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.cairn_alert_layout)
            dialog.title.setText(R.string.is_it_mobile_dialog_title)
            dialog.message.setText(R.string.is_it_mobile_dialog_message)
            dialog.button1.setText(R.string.is_it_mobile_dialog_yes_button)
            dialog.button1.setOnClickListener {
                addContact(contactSelected)
                dialog.dismiss()
            }
            dialog.button2.setText(R.string.is_it_mobile_dialog_cancel_button)
            dialog.button2.setOnClickListener {
                dialog.dismiss()
            }
            dialog.button3Layout.visibility = View.GONE
            dialog.show()
        } else {
            addContact(contactSelected)
        }
    }

    /**
     * The dialog header depends on whether the item carries an email. The body is the validator's
     * own error message.
     */
    fun showInvalidError(contactSelected: AddressBookContactItem, validationResult: AddressBookContactItem.ValidationResult) {
        showErrorDialog(
            getString(
                if (contactSelected.email != null) {
                    R.string.contact_picker_error_header_invalid_email
                } else {
                    R.string.contact_picker_error_header_invalid_phone
                }
            ),
            validationResult.errorMessage
        )
    }

    fun setUpSearch() {
        addNameLayout.visibility = View.GONE
        // Records that contacts can be read, so later resetForm calls come back to this search UI.
        permissionToReadContacts = true
        contactSearchView.isIconified = false
        contactSearchView.visibility = View.VISIBLE
        contactsRecyclerView.visibility = View.VISIBLE

        val queryStringSpannableStringBuilder = SpannableStringBuilder(contactSearchView.queryHint)
        var queryStringSpan: Any =
            CustomTypefaceSpan(ResourcesCompat.getFont(this, R.font.nexa_light)) // Span to set the font
        // The custom font covers the whole hint. The colour span below covers the same range but
        // is inclusive at both ends.
        queryStringSpannableStringBuilder.setSpan(queryStringSpan, 0, queryStringSpannableStringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) // Set the font
        queryStringSpan = ForegroundColorSpan(ContextCompat.getColor(this, R.color.cairnWhite50Alpha)) // Span to set text color
        queryStringSpannableStringBuilder.setSpan(queryStringSpan, 0, queryStringSpannableStringBuilder.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE) // Set the text color
        contactSearchView.queryHint = queryStringSpannableStringBuilder

        contactsRecyclerView.layoutManager = LinearLayoutManager(this)
        // A tapped result is validated first. Invalid items show an error, and valid ones go
        // through the mobile check in addContactIfSafe.
        contactsRecyclerView.useNoSelectAdapter(
            addressBookContactItems
        ) { _, position ->
            val contact = addressBookContactItems[position]
            val validationResult = contact.getValidationResult(this)

            if (!validationResult.isValid) {
                showInvalidError(contact, validationResult)
            } else {
                addContactIfSafe(contact)
            }
        }

        contactSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                checkQueryTextSubmit(query, this@AddContactActivity, false)
                // Returning false lets SearchView carry on with its default submit handling after
                // the check.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The address book is queried again for every change to the text, and the result
                // replaces the list the click handler reads.
                addressBookContactItems = findMatchingContacts(newText)
                contactsRecyclerView.updateDataSet(
                    addressBookContactItems,
                    false
                )
                // Typing a complete valid phone number switches straight to the name entry form,
                // pre-filled with that number, without waiting for a submit.
                if (newText.isValidPhoneNumber(this@AddContactActivity)) {
                    checkQueryTextSubmit(newText, this@AddContactActivity, false)
                }
                return true
            }
        })

        // Returning true consumes the close event, so the search view is not cleared or collapsed
        // by its close button.
        contactSearchView.setOnCloseListener { true }
        showSoftKeyboard(contactSearchView)
    }

    fun checkQueryTextSubmit(query: String, theContext: Context, showNameInputFormAnyway: Boolean) {
        if (query.isValidEmail()) {
            addContact(
                SafetyContact(
                    query.substringBefore("@").capitalize(),
                    query,
                    "",
                    "",
                    "",
                    true
                )
            )
        } else if (query.isValidPhoneNumber(theContext)) {
            // The number is trimmed before parsing so that it can be handed to the country check.
            val phone = PhoneNumberUtil.getInstance().parseWithContext(query.trim(), theContext)
            if (isBlockedCountry(phone)) {
                showErrorDialog(
                    getString(R.string.blocked_country_dialog_title),
                    getString(R.string.blocked_country_dialog_message)
                )
            } else {
                setUpTextEntry()
                emailOrPhone.setText(query)
            }
        } else if (showNameInputFormAnyway) {
            setUpTextEntry()
            emailOrPhone.setText(query)
        }
    }

    fun isBlockedCountry(number: Phonenumber.PhoneNumber): Boolean {
        // True when PhoneNumbersAllowed rejects the parsed number.
        return !PhoneNumbersAllowed.isAllowed(number)
    }

    /**
     * A one-button alert. Buttons two and three are hidden, and either argument may be null.
     */
    fun showErrorDialog(title: String?, message: String?) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.title.text = title
        dialog.message.text = message
        dialog.button1.setText(R.string.contact_picker_error_ok)
        dialog.button1.setOnClickListener {
            dialog.dismiss()
        }
        dialog.button2Layout.visibility = View.GONE
        dialog.button3Layout.visibility = View.GONE
        dialog.show()
    }

    fun isValidNumberOrEmail(query: String): Boolean {
        return query.isValidPhoneNumber(this) || query.isValidEmail()
    }

    /**
     * Turns manual input into a contact or shows one error dialog. For an email, a blank name is
     * filled in from the address. For a phone number, the country must be allowed and a non-blank
     * name is required, because there is no fallback name. Anything else gets the "mobile or
     * email" error. Only a contact that was actually built is passed to addContact.
     */
    fun checkValidityOfContact(name: String, emailOrPhone: String) {
        var safetyContact: SafetyContact? = null
        if (emailOrPhone.isValidEmail()) {
            val displayName =
                if (name.isBlank()) {
                    emailOrPhone.substringBefore("@").capitalize()
                } else {
                    name
                }
            safetyContact = SafetyContact(
                displayName,
                emailOrPhone,
                "",
                "",
                "",
                true
            )
        } else if (emailOrPhone.isValidPhoneNumber(this)) {
            if (PhoneNumbersAllowed.isAllowed(emailOrPhone, this)) {
                if (name.isBlank()) {
                    showErrorDialog(
                        getString(R.string.custom_contact_dialog_name_missing_title),
                        getString(R.string.custom_contact_dialog_name_missing_message)
                    )
                } else {
                    safetyContact = SafetyContact(
                        name,
                        "",
                        emailOrPhone,
                        "",
                        this.getSimCountryCode(),
                        true
                    )
                }
            } else {
                showErrorDialog(
                    getString(R.string.blocked_country_dialog_title),
                    getString(R.string.blocked_country_dialog_message)
                )
            }
        } else {
            showErrorDialog(
                getString(R.string.add_contact_error_dialog_title_mobile_or_email),
                getString(R.string.add_contact_error_dialog_message_mobile_or_email)
            )
        }
        safetyContact?.let {
            addContact(it)
        }
    }

    fun OnClickSaveButton(view: View) {
        // The email or phone is trimmed before validation, but the name is passed on as typed.
        // checkValidityOfContact applies isBlank to it.
        val emailOrPhone = emailOrPhone.text.toString().trim()
        val name = name.text.toString()
        checkValidityOfContact(name, emailOrPhone)
    }

    fun OnClickTextEntryAddButton(view: View) {
        val emailOrPhone = emailOrPhone1.text.toString().trim()
        val name = name1.text.toString()
        checkValidityOfContact(name, emailOrPhone)
    }

    /**
     * Clears both forms and the query, then returns to whichever mode resetForm chooses.
     */
    fun onCLickCancelTextEntry(view: View) {
        resetForm()
    }

    fun onClickDone(view: View) {
        val query = contactSearchView.query
        // Text that looks like an email or a phone number still sitting in the search box is
        // offered for saving before leaving. Otherwise the picked contacts are saved directly.
        if (looksLikeAContact(query) == true) {
            promptToSaveSearchQuery(contactSearchView.query.toString())
        } else {
            saveContactsAndContinue()
        }
    }

    fun looksLikeAContact(query: CharSequence): Boolean {
        val queryString = query.toString()
        if (queryString.isValidEmail()) { return true }
        // More than five characters made only of digits, "+", brackets, whitespace or dots counts
        // as a number. "+1 555 0100" qualifies, while "12345" (too short) and "555-1234" (hyphen)
        // do not.
        if (queryString.length > 5) {
            if (queryString.matches(Regex("^[0-9+()\\s.]+$"))) { return true }
        }
        return false
    }

    fun promptToSaveSearchQuery(query: String) {
        val dialog = Dialog(this)
        // Phrase puts the query text into the "query" placeholder of the title string.
        val title = Phrase.from(resources, R.string.prompt_save_search_query)
            .put("query", query)
            .format()
            .toString()
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.title.text = title
        dialog.message.visibility = View.GONE
        dialog.button1.setText(R.string.prompt_save_search_query_yes)
        dialog.button1.setOnClickListener {
            // With showNameInputFormAnyway set, a query that is not an email still opens the name
            // entry form pre-filled, instead of being dropped.
            checkQueryTextSubmit(query, this@AddContactActivity, showNameInputFormAnyway = true)
            dialog.dismiss()
        }
        dialog.button2.setText(R.string.prompt_save_search_query_no)
        dialog.button2.setOnClickListener {
            saveContactsAndContinue()
            dialog.dismiss()
        }
        dialog.button3.setText(R.string.dialog_cancel)
        dialog.button3.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * The picked contacts are saved to both stores before any navigation, so the next screen
     * already sees them. With no recognised extra, the activity just finishes.
     */
    fun saveContactsAndContinue() {
        saveToPreStartCairn(safetyContactsToSave)
        SafetyCircle.addUnique(safetyContactsToSave, this)
        if (intent?.getStringExtra("RETURN_TO_SAFETY_CIRCLE") != null) {
            // We were called from Safety Circle, so just go back there
            finish()
        } else if (intent?.getStringExtra("FLOW") != null) {
            // There is a flow that was provided to this activity
            when (intent.getStringExtra("FLOW")) {
                "onboarding" -> {
                    // The onboarding flow continues to account-type selection with a prompt and
                    // the option to skip.
                    val createAccountIntent = Intent(this, CreateAccountTypeActivity::class.java)
                    createAccountIntent.putExtra("PROMPT", getString(R.string.onboarding_prompt))
                    createAccountIntent.putExtra("ALLOW_SKIP", true)
                    startActivity(createAccountIntent)
                }
                "start_cairn" -> {
                    // An empty message sends the user to write one first. Otherwise the flow goes
                    // straight to starting.
                    if (PreStartCairnManager.preStartCairn.message == "") {
                        startActivity(Intent(this, CairnMessageActivity::class.java))
                    } else {
                        val startCairnIntent = Intent(this, StartCairnActivity::class.java)
                        startActivity(startCairnIntent)
                    }
                }
            }
        }
        finish()
    }

    fun saveToPreStartCairn(contactsToSave: List<SafetyContact>) {
        // The concatenation builds a new list containing the existing contacts followed by this
        // screen's picks. That new list is assigned back and then written to disk.
        PreStartCairnManager.preStartCairn.safetyContacts = PreStartCairnManager.preStartCairn.safetyContacts + contactsToSave
        PreStartCairnManager.saveToDisk(this)
    }

    companion object {
        /**
         * The request code passed to requestPermissions and checked again in
         * onRequestPermissionsResult.
         */
        var PERMISSIONS_REQUEST_READ_CONTACTS = 100
            private set
        /**
         * The label table is built only once, on first use, and then shared by every call to
         * phoneNumberTypeCodeToResourceId.
         */
        val phoneNumberTypeCodeResourceIds: List<Int> by lazy {
            phoneNumberTypeCodeResourceIdList()
        }

        /**
         * The platform's label for each phone type code, indexed by the code itself (TYPE_CUSTOM
         * 0 up to TYPE_MMS 20).
         */
        fun phoneNumberTypeCodeResourceIdList(): List<Int> =
            (ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM..ContactsContract.CommonDataKinds.Phone.TYPE_MMS).map {
                ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(it)
            }
    }
}

/**
 * Helper function that loads an image from a given URI into an ImageView of
 * a given parent View, cropped to a circle.
 *
 * The profile placeholder is shown first and stays when there is no URI.
 */
fun glideImageTo(parentView: View, target: ImageView, uri: String?) {
    target.setImageResource(R.drawable.profile_placeholder)
    if (uri != null) {
        // Glide.with(parentView) ties the request to that view's lifecycle. Until the image loads,
        // the placeholder set above stays visible.
        Glide.with(parentView).load(uri).apply(RequestOptions.circleCropTransform()).into(target)
    }
}
