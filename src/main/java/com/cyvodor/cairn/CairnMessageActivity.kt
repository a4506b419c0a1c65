/*
 * Lets the user write a message for a pending cairn, with a tappable list of sample messages kept
 * as JSON in app storage. On create, the sample list is loaded once (cached in
 * internalSampleMessages) and mapped into displayedMessages for the recycler view. Tapping a row
 * fills the text box; if the box already holds more than 40 characters, a dialog asks first.
 * Pressing OK stores the text on PreStartCairnManager.preStartCairn, saves it, opens
 * StartCairnActivity and puts the message into the samples, which writes the file again.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.util.toFile
import com.cyvodor.cairn.util.uniqueAddToHead
import com.cyvodor.cairn.util.useNoSelectAdapter
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import unnamed.BackgroundImageManager

class CairnMessageActivity : AppCompatActivity() {

    /**
     * Cache behind sampleMessages; it stays null until the first read or assignment.
     */
    var internalSampleMessages : List<String>? = null

    /**
     * Fallback list made by splitting one string on " space ", giving 8 entries such as "Going
     * hiking" and "Love ya".
     */
    val defaultSampleMessages : List<String> = ("Going hiking space Going backpacking space Going camping space " +
            "Going snowshoeing space Going solo space Love ya space Be back before you know it space " +
            "I've got gear for several nights").split(" space ")

    /**
     * Blank input is ignored. Otherwise the trimmed text and 20 go to uniqueAddToHead on a mutable
     * copy, and the result goes back through the setter so it is also written to
     * SAVED_MESSAGES_FILE.
     */
    fun addMessageToSamples(message: String) {
        if (message.isNotBlank()) {
            val messages = sampleMessages.toMutableList()
            messages.uniqueAddToHead(message.trim(),
                20)
            sampleMessages = messages
        }
    }

    // Loaded from the saved file on first access, falling back to the defaults
    var sampleMessages : List<String>
        get() {
            return internalSampleMessages ?: run {
                val gson = Gson()
                // Any Throwable while opening or parsing the file is logged and becomes null, so
                // the defaults are used instead.
                val savedMessages : List<String>? = try {
                    applicationContext.openFileInput(
                        SAVED_MESSAGES_FILE
                    ).use { fin -> fin.bufferedReader().use { it.readText() }.let { defaultText -> gson.fromJson<List<String>>(
                        defaultText,
                        object: TypeToken<List<String?>>() {}.type
                    ) } }
                } catch(e: Throwable) {
                    println("Failed to read json file $SAVED_MESSAGES_FILE: ${e.message}")
                    null
                }
                // A JSON literal null also parses to null and falls back here; the chosen list is
                // cached so later reads skip the file.
                val messages = savedMessages ?: defaultSampleMessages
                internalSampleMessages = messages
                return messages
            }
        }
        set(value) {
            // Updates the cache first, then hands the new list to toFile for the same file name
            // the getter reads.
            internalSampleMessages = value
            Gson().toFile(internalSampleMessages, this, SAVED_MESSAGES_FILE)
        }
    var displayedMessages : List<MessageItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // displayedMessages is built only here; later changes made by OnClickOK do not reassign
        // it.
        displayedMessages = sampleMessages.map { MessageItem(it) }

        setContentView(R.layout.activity_cairn_message)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        BackgroundImageManager.setBackgroundImage(window, findViewById<ImageView>(R.id.backgroundPhoto), this, BackgroundImageManager.standardBlurRadius)


        // Prefills the box with the message already stored on the pending cairn, if it is not
        // empty.
        if (PreStartCairnManager.preStartCairn.message != "") {
            addTextToBox(PreStartCairnManager.preStartCairn.message)
        }
        // On any scroll state change, hides the soft keyboard from whichever view has focus.
        findViewById<RecyclerView>(R.id.messageRecyclerView).addOnScrollListener(
            object: RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    currentFocus?.let {view ->
                        val imm =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                        imm?.hideSoftInputFromWindow(view.windowToken, 0)
                    }
                }
            }
        )

        findViewById<RecyclerView>(R.id.messageRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@CairnMessageActivity)
        }

        findViewById<RecyclerView>(R.id.messageRecyclerView).useNoSelectAdapter(displayedMessages) {
            _, position -> val message = displayedMessages[position].message
            // A null text counts as length 0; for example 41 characters opens the confirmation
            // dialog, while 40 replaces the text directly.
            if (findViewById<TextInputEditText>(R.id.textInputEdit).text?.length ?: 0 > 40) {
                promptReplaceLongMessage(message)
            } else {
                addTextToBox(message)
            }
        }
    }

    /**
     * Reuses the shared alert layout with its message text and third button hidden. button1
     * replaces the box text and closes; button2 only closes.
     */
    fun promptReplaceLongMessage(message: String) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(R.string.dialog_replace_message)
        dialog.findViewById<TextView>(R.id.message).visibility = View.GONE
        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_replace_message_button)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener {
            addTextToBox(message)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.button2).setText(R.string.dialog_cancel)
        dialog.findViewById<Button>(R.id.button2).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE
        dialog.show()
    }

    /**
     * The toolbar up arrow acts the same as back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Replaces the whole box content and moves the cursor to its end.
     */
    fun addTextToBox(message: String) {
        findViewById<TextInputEditText>(R.id.textInputEdit).setText(message)
        findViewById<TextInputEditText>(R.id.textInputEdit).setSelection(
            findViewById<TextInputEditText>(R.id.textInputEdit).text?.length ?: 0
        )
    }

    /**
     * The message is saved to disk before the next activity starts, and it is added to the samples
     * afterwards.
     */
    fun OnClickOK(view: View) {
        val message = findViewById<TextInputEditText>(R.id.textInputEdit).text.toString()
        println("user hit ok with message $message")
        PreStartCairnManager.preStartCairn.message = message
        PreStartCairnManager.saveToDisk(this)
        val intent = Intent(this, StartCairnActivity::class.java)
        startActivity(intent)
        addMessageToSamples(message)
    }

    companion object {
        /**
         * Name passed to openFileInput and toFile for the persisted sample list.
         */
        val SAVED_MESSAGES_FILE = "sample_cairn_messages.json"
    }
}
