/*
 * Shows an in-layout panel for naming a track and choosing its activity type, used both when
 * saving a new track and when editing an existing trip. Callers run showSave or showEdit once the
 * view exists; each sets a one-shot doneCallback, fades the panel in and fills the fields through
 * setUpFieldDefaults. OK checks the name, hands a TripEdits to the callback and, for new saves,
 * stores the chosen type as the default. Cancel and close hand back null, and every path hides the
 * panel instead of removing the fragment.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.util.ObjectPreferences
import com.cyvodor.cairn.util.TrackActivityType
import com.cyvodor.cairn.util.objectPref
import com.google.android.material.textfield.TextInputEditText
import kotlinx.android.synthetic.main.fragment_save_track_dialog.*

class SaveTrackDialog : Fragment() {

    var theTrip: TripData? = null
    // Set by animateItIn; the button handlers dereference it with !!, so showSave or showEdit must
    // run before a button is tapped.
    var fromActivity: Activity? = null
    // Written at the end of setUpFieldDefaults; when true, OK leaves the stored default activity
    // type untouched.
    var isEditing = false

    // a callback for when this dialog has finished
    var doneCallback: ((TripEdits?) -> Unit)? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        theTrip?.name
    }

    companion object {
        fun newInstance(): SaveTrackDialog {
            return SaveTrackDialog()
        }
    }

    // The cast to View throws if the receiver is null or the id is absent, so each id passed here
    // must exist in the inflated layout.
    fun View?.setOnClickListener(resourceId: Int, callback: () -> Unit) {
        (this?.findViewById<View>(resourceId) as View).setOnClickListener { callback() }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_save_track_dialog, container, false)

        view.setOnClickListener(R.id.cancelButton) {
            if (context != null) {
                hideKeyboard(fromActivity!!)
            }
            doDoneCallback(null)
            view.visibility = View.GONE
        }

        view.setOnClickListener(R.id.OKButton) {
            // Whitespace-only names are rejected, e.g. "   " trims to empty; the alert shows and
            // the callback is not invoked, so it stays set for a later attempt.
            val enteredName = trackName.text.toString()
            if (TextUtils.isEmpty(enteredName.trim())) {
                context?.let {
                    showAlert(R.string.error_track_name_missing, R.string.error_track_name_missing_message, it, trackName)
                }
                return@setOnClickListener
            }

            val name = trackName.text.toString()
            // The cast holds because setUpFieldDefaults fills the spinner only with
            // TrackActivityType values; it runs even when the activity controls are hidden.
            val activityType = activityTypeSpinner.selectedItem as TrackActivityType

            val edits = TripEdits(name, activityType)
            doDoneCallback(edits)

            // remember the chosen activity type as the default for new tracks
            if (!isEditing) {
                context?.let {
                    val objectPref: ObjectPreferences = it.objectPref
                    // Same key that showSave reads, so the next new track starts with this type.
                    objectPref.set("ACTIVITY_TYPE_PREF", activityTypeSpinner.selectedItem)
                }
            }

            if (context != null) {
                hideKeyboard(fromActivity!!)
            }
            view.visibility = View.GONE
        }

        // Requested when the view is built, before showSave or showEdit fills the name field.
        context?.let { showKeyboard(it) }
        view.findViewById<TextInputEditText>(R.id.trackName)?.requestFocus()

        return view
    }

    // Clearing after the call makes the callback fire at most once, even if OK, cancel and close
    // all run.
    fun doDoneCallback(edits: TripEdits?) {
        doneCallback?.invoke(edits)
        doneCallback = null
    }

    /* Closes without saving changes. */
    fun close() {
        doDoneCallback(null)
        view?.visibility = View.GONE
    }

    fun setUpFieldDefaults(context: Context, trip: TripData) {
        setUpFieldDefaults(context, true, trip.isTrack, trip.displayName, trip.activityType)
    }

    fun setUpFieldDefaults(context: Context, editing: Boolean, isTrack: Boolean, tripName: String, activityType: TrackActivityType?) {
        // This array's order is the spinner's order; getPosition below looks the given type up in
        // it.
        val activityOptions =  arrayOf(TrackActivityType.Hike, TrackActivityType.Run, TrackActivityType.Ski,
                TrackActivityType.Bike, TrackActivityType.Horseback,
                TrackActivityType.Snowshoe, TrackActivityType.Row_Paddle, TrackActivityType.Other)

        val aa = ArrayAdapter(context, R.layout.dropdown_item, activityOptions)
        activityTypeSpinner!!.adapter = aa
        trackName.setText(tripName)

        // Non-track trips keep the adapter but hide the dropdown and its label, so only the name
        // is editable.
        if (isTrack) {
            activityType?.let {
                activityTypeSpinner.setSelection(aa.getPosition(activityType))
            }
        } else {
            activityDropdown.visibility = View.GONE
            activityLabel.visibility = View.GONE
        }
        isEditing = editing
    }

    // Edit mode relabels the discard button and fills the fields from the trip with editing set to
    // true.
    fun showEdit(activity: Activity, trip: TripData, doneCallback: (TripEdits?) -> Unit) {
        this.doneCallback = doneCallback
        animateItIn(activity)
        discardButton.text = getString(R.string.button_cancel)
        setUpFieldDefaults(activity, trip)
    }

    fun showSave(activity: Activity, name: String, doneCallback: (TripEdits?) -> Unit) {
        this.doneCallback = doneCallback
        animateItIn(activity)
        val objectPref  = activity.objectPref
        // May be null when no default was saved; setUpFieldDefaults then skips setSelection and
        // the spinner keeps its initial selection.
        val activityDefault: TrackActivityType? = objectPref.get("ACTIVITY_TYPE_PREF", TrackActivityType::class.java) as TrackActivityType?

        setUpFieldDefaults(activity, false, true, name, activityDefault)
    }

    private fun animateItIn(activity: Activity) {
        fromActivity = activity
        view?.alpha = 0f
        view?.visibility = View.VISIBLE
        // Fades from alpha 0 to 1 over 500 ms; the end listener reasserts visibility and full
        // alpha in case the animation is cut short.
        view?.animate()?.setDuration(500)?.alpha(1.0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view?.visibility = View.VISIBLE
                view?.alpha = 1f
            }
        })
    }

    fun hideKeyboard(activity: Activity) {
        println("should be actually hiding keyboard")
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        val view = activity.currentFocus
        view?.let {
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    fun showKeyboard(context: Context) {

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput flips the current state, so a keyboard that is already showing would be
        // hidden instead.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    // Reuses the shared alert layout with only its first button, which cancels the dialog; focus
    // then returns to the given field.
    fun showAlert(errorTitle: Int, errorMessage: Int,
                          context: Context, textView: TextView) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)
        dialog.findViewById<TextView>(R.id.title).setText(errorTitle)
        dialog.findViewById<TextView>(R.id.message).setText(errorMessage)

        dialog.findViewById<Button>(R.id.button1).setText(R.string.dialog_OK)
        dialog.findViewById<Button>(R.id.button1).setOnClickListener {
            dialog.cancel()
        }

        // hide other buttons
        dialog.findViewById<LinearLayout>(R.id.button2Layout).visibility = View.GONE
        dialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        dialog.show()
        textView.requestFocus()
    }

}
