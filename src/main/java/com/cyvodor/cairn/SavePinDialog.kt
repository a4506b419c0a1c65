/*
 * A fragment that asks the user to name a waypoint before it is saved. After the view exists, the
 * host calls setUpPin to hand over the waypoint and WaypointSystem and prefill the name, then
 * calls show to fade the view in. The cancel, close and OK buttons hide the view and report to a
 * SavePinFragmentDelegate, which is the attached context when that context implements the
 * interface. OK first writes the typed name into the waypoint, marks it as a user location and
 * makes it the system's selection. The soft keyboard is opened when the view is created and closed
 * by each button.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

import com.cyvodor.cairn.database.model.Waypoint

class SavePinDialog : Fragment() {
    companion object {
        fun newInstance() = SavePinDialog()
    }

    /**
     * Set in onAttach only when the context implements the interface; otherwise it stays null
     * unless assigned, and the button handlers skip the callback.
     */
    var delegate: SavePinFragmentDelegate? = null
    var waypointSystem: WaypointSystem? = null
    var theWaypoint : Waypoint? = null

    override fun onAttach(context : Context) {
        super.onAttach(context)
        super.onAttach(context)

        if (context is SavePinFragmentDelegate) {
            delegate = context as SavePinFragmentDelegate
        }
    }

    /**
     * The view must contain resourceId: if the view is null or the id is missing, the cast throws.
     */
    fun View?.setOnClickListener(@IdRes resourceId : Int, callback : () -> Unit) {
        (this?.findViewById<View>(resourceId) as View).setOnClickListener {
            callback()
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_save_pin_dialog, container, false)
        view.setOnClickListener(R.id.cancelButton) {
            view.visibility = View.GONE
            context?.hideKeyboard()
            delegate?.savePinFragmentDidClickCancel()
        }
        view.setOnClickListener(R.id.cancelSavePinDialog) {
            view.visibility = View.GONE
            context?.hideKeyboard()
            delegate?.savePinFragmentDidClickCancel()
        }
        // The name is written before the waypoint becomes the selection and is sent to the
        // delegate, so both see the typed name. If setUpPin was never called, OK only hides the
        // view and the keyboard.
        view.setOnClickListener(R.id.OKButton) {
            view.visibility = View.GONE
            if (theWaypoint != null) {
                theWaypoint?.name = view.findViewById<AutoCompleteTextView>(R.id.pinName).text.toString()
            }
            theWaypoint?.isUserLocation = true
            waypointSystem?.selected = theWaypoint
            theWaypoint?.let {
                delegate?.savePinFragmentDidClickSave(it)
            }
            context?.hideKeyboard()
        }
        // The keyboard opens and the name field takes focus as soon as the view is created, before
        // setUpPin fills in any text.
        context?.showKeyboard()
        view.findViewById<AutoCompleteTextView>(R.id.pinName)?.apply {
            requestFocus()
        }
        return view
    }

    /**
     * Must run after onCreateView, because view!! throws while the view does not exist. A null or
     * empty name falls back to the waypoint_this_spot string.
     */
    fun setUpPin(waypointSystem: WaypointSystem, theWaypoint: Waypoint) {
        this.waypointSystem = waypointSystem
        this.theWaypoint = theWaypoint
        if (!TextUtils.isEmpty(theWaypoint.name)) {
            view!!.findViewById<AutoCompleteTextView>(R.id.pinName).apply {
                setText(theWaypoint.name)
            }
        } else {
            view!!.findViewById<AutoCompleteTextView>(R.id.pinName).apply {
                setText(R.string.waypoint_this_spot)
            }
        }
    }

    fun show() {
        // The view starts fully transparent but visible, then fades to opaque over 500 ms. The end
        // listener sets the final state again.
        view?.alpha = 0f
        view?.visibility = View.VISIBLE
        view?.let {
            it.animate()
                    ?.setDuration(500)
                    ?.alpha(1f)
                    ?.setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation : Animator) {
                            view?.visibility = View.VISIBLE
                            view?.alpha = 1f
                        }
                    })
        }
    }

    /**
     * Needs an Activity context: any other context makes the cast throw, and the exception is
     * caught and printed. The window's soft input mode is set to always hidden, and the keyboard
     * is closed only when there is a focused view with a window token.
     */
    fun Context.hideKeyboard() {
        try {
            (this as Activity).window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            val v = (this as Activity).currentFocus
            if (v != null && v.windowToken != null) {
                (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v
                        .windowToken,
                        0)
            }
        }
        catch (e : Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Toggles the soft keyboard through InputMethodManager, asking for a forced show.
     */
    fun Context.showKeyboard() =
            (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY)
}
