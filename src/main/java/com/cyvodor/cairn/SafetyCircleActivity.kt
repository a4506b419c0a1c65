/*
 * Shows the saved safety contacts as a list with an add row at the end, and lets the user pick
 * which of them go into the cairn being prepared. Rows come from SafetyCircle and are rebuilt in
 * onResume, so changes made while another screen was open appear on return. Tapping a contact
 * flips its selected flag, rewrites the contacts file and copies the selected contacts into
 * PreStartCairnManager. The popup menu deletes a row by its adapter position. The OK button
 * continues to the message screen or the start screen, depending on whether a message is already
 * set.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.updateDataSet
import com.cyvodor.cairn.util.useNoSelectAdapter
import com.squareup.phrase.Phrase
import kotlinx.android.synthetic.main.activity_safety_circle.*
import kotlinx.android.synthetic.main.cairn_alert_layout.*
import unnamed.BackgroundImageManager

class SafetyCircleActivity : AppCompatActivity() {

    val ADD_CONTACTS_REQUEST_CODE = 101
    /**
     * Mirrors the saved contacts in order plus one trailing footer item; click handlers index into
     * it, so it must be replaced together with the adapter data.
     */
    var safetyContactItems: List<SafetyContactItem> = listOf()

    companion object {
        val MAX_CONTACTS = 10
    }

    fun getSavedContacts(): List<SafetyContact> {
        return SafetyCircle.getSavedContacts(this)
    }

    fun generateSafetyContactItems(): List<SafetyContactItem> {
        val newItems = ArrayList<SafetyContactItem>()
        for(contact in getSavedContacts()) {
            newItems.add(SafetyContactItem(contact))
        }
        // The footer wraps a blank contact and is the row that opens the contact picker.
        newItems.add(SafetyContactItem(SafetyContact(), true))
        return newItems
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_circle)
        setSupportActionBar(findViewById(R.id.safetyCircleToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val view = findViewById<ImageView>(R.id.backgroundPhoto)
        BackgroundImageManager.setBackgroundImage(window, view, this, BackgroundImageManager.standardBlurRadius)

        // Set up recycler view
        safetyCircleRecyclerView.layoutManager = LinearLayoutManager(this)
        safetyContactItems = generateSafetyContactItems()
        safetyCircleRecyclerView.useNoSelectAdapter(safetyContactItems) { v, index ->
            val item = safetyContactItems[index]
            if (item.isFooter)  {
                launchAddContactActivity()
            } else {
                item.contact.selected = !item.contact.selected
                safetyCircleRecyclerView.adapter?.notifyItemChanged(index)

                // Save state to file
                SafetyCircle.saveContactsToDisk(this)

                // Copies the new selection into the pending cairn at once, so it is kept even if
                // OK is never pressed.
                saveToPreStartCairn()
            }
        }

        setOKButtonState()
    }

    fun setOKButtonState() {
        // A HIDE_OK_BUTTON extra takes precedence over the contact count; any value other than
        // "true" leaves the button's visibility as it was.
        if(intent?.getStringExtra("HIDE_OK_BUTTON") != null) {
            if(intent.getStringExtra("HIDE_OK_BUTTON") == "true") {
                OKbutton.visibility = View.INVISIBLE
            }
        } else if(getSavedContacts().size == 0) {
            OKbutton.visibility = View.INVISIBLE
        } else {
            OKbutton.visibility = View.VISIBLE
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume picks up changes made while another activity was in front.
        refreshViews()
    }

    private fun refreshViews() {
        createNewSavedContactsMap()

        if(getSavedContacts().size == 0) {
            noContactsLayout.visibility = View.VISIBLE
            contactsLayout.visibility = View.INVISIBLE
        } else {
            noContactsLayout.visibility = View.INVISIBLE
            contactsLayout.visibility = View.VISIBLE
        }

        setOKButtonState()
    }

    fun launchAddContactActivity() {
        // The item list includes the footer, so 10 contacts give 11 items and the limit dialog is
        // shown instead of the picker.
        if(safetyContactItems.size >= MAX_CONTACTS + 1) {
            val messageStr = Phrase.from(resources, R.string.dialog_max_contacts_message)
                .put("max", MAX_CONTACTS)
                .format().toString()

            showErrorDialog(getString(R.string.dialog_max_contacts_title), messageStr)
            return
        }

        // Launch local, custom contact picker
        val i = Intent(this, AddContactActivity::class.java)

        // Tell the picker whether it was opened from an existing safety circle
        // or from the start cairn flow
        if(getSavedContacts().size > 0) {
            i.putExtra("RETURN_TO_SAFETY_CIRCLE", "true")
        } else if(intent?.getStringExtra("FLOW") != null) {
            // Passed on only when no contacts are saved yet and this activity was itself opened
            // with a FLOW extra of any value.
            i.putExtra("FLOW", "start_cairn")
        }

        startActivity(i)
    }

    fun OnClickAddContact(view: View) {
        launchAddContactActivity()
    }

    fun OnClickOK(view: View) {
        saveToPreStartCairn()

        // With no message set yet the user is sent to write one first; otherwise they go straight
        // to the start screen.
        if(PreStartCairnManager.preStartCairn.message == "") {
            val i = Intent(this, CairnMessageActivity::class.java)
            startActivity(i)
        }
        else {
            val i = Intent(this, StartCairnActivity::class.java)
            startActivity(i)
        }

    }

    fun saveToPreStartCairn() {
        var psc = PreStartCairnManager.preStartCairn
        // Selected contacts are stored in list order; the !! throws NullPointerException if no
        // pending cairn exists.
        psc!!.safetyContacts = safetyContactItems.filter { it.contact.selected }.map { it.contact }
        PreStartCairnManager.saveToDisk(this)
    }

    fun createNewSavedContactsMap() {
        safetyContactItems = generateSafetyContactItems()
        safetyCircleRecyclerView.updateDataSet(safetyContactItems, false)
    }

    fun onClickMenuButton(view: View) {
        val popup = PopupMenu(this, view)

        popup.setOnMenuItemClickListener {
            var processed = false
            when (it.itemId) {
                R.id.menu_delete_contact -> {
                    // Figure out which contact was selected from the adapter position of the
                    // row holding the menu button that opened this menu

                    println("deleting contact")
                    // NO_POSITION is -1, which no loop index equals, so a click from a row that
                    // cannot be found deletes nothing.
                    val position = safetyCircleRecyclerView.findContainingItemView(view)
                        ?.let { safetyCircleRecyclerView.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
                    var i = 0
                    for(item in safetyContactItems) {
                        // Matching is by the adapter position of the row that holds the menu
                        // button.
                        if(item.theMenuButton != null && i == position) {
                            // Delete contact
                            item.contact.selected = !item.contact.selected

                            // The index counts items in the list captured before removal, which
                            // lines up with the saved list only because the footer is last and at
                            // most one item matches.
                            SafetyCircle.removeAt(i, this)
                            createNewSavedContactsMap()
                            saveToPreStartCairn()
                        }

                        i += 1
                    }

                    // Runs even when nothing was deleted, so the empty-state layout and the OK
                    // button always match the saved list.
                    refreshViews()

                    processed = true
                }
            }
            // Only the delete item reports the click as handled; other ids return false.
            processed
        }

        popup.inflate(R.menu.options_menu)

        // This try-catch shows icons next to the menu items,
        // which is what the built-in ContextMenu does,
        // but it's not supported for standard PopupMenus like this one...
        try {
            val fieldMPopup = PopupMenu::class.java!!.getDeclaredField("mPopup")
            fieldMPopup.setAccessible(true)
            val mPopup = fieldMPopup.get(popup)
            mPopup.javaClass
                .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                .invoke(mPopup, true)
        } catch (e: Exception) {
        } finally {
            // Showing in finally means the menu still opens if the reflective icon call throws.
            popup.show()
        }
    }

    fun showErrorDialog(title: String?, message: String?) {
        // custom dialog
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.title.text = title
        dialog.message.text = message
        dialog.button1.setText(R.string.contact_picker_error_ok)
        // Only the first button is used, and it just closes the dialog with no further action.
        dialog.button1.setOnClickListener() {
            dialog.cancel()
        }

        // The layout holds three buttons; the other two are hidden so this acts as a single-button
        // alert.
        dialog.button2Layout.visibility = View.GONE
        dialog.button3Layout.visibility = View.GONE

        dialog.show()
    }
}
