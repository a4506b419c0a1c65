/*
 * Shows a tip overlay. showTip fills in the text and reveals optional arrows; the OK button hides
 * the view and notifies a delegate; hide collapses the view. The delegate is taken from the host
 * context on attach when that context implements TipFragmentDelegate, and otherwise it stays null
 * and OK only hides the view.
 */
package com.cyvodor.cairn

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment

class TipFragment : Fragment() {
    companion object {
        fun newInstance() = TipFragment()
    }

    var delegate: TipFragmentDelegate? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is TipFragmentDelegate) {
            this.delegate = context
        }
    }

    /**
     * The cast throws if the view is null or lacks the id, so pass only an inflated layout.
     */
    fun setOnClickListener(view: View?, resourceId: Int, callback: () -> Unit) {
        (view?.findViewById<View>(resourceId) as View).setOnClickListener { callback() }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_tip, container, false)

        setOnClickListener(view, R.id.OKButton) {
            // OK uses INVISIBLE while hide uses GONE, so after OK the view still takes up layout
            // space.
            view?.visibility = View.INVISIBLE

            this.delegate?.tipFragmentDidClickOK(this)
        }

        return view
    }

    /**
     * Call this only after onCreateView, because view is force-unwrapped; arrows are only ever
     * turned on here and never back off.
     */
    fun showTip(text: String, showUpArrow: Boolean, showDownArrow: Boolean) {
        if (showUpArrow) view!!.findViewById<ImageView>(R.id.upArrow).visibility = View.VISIBLE
        if (showDownArrow) view!!.findViewById<ImageView>(R.id.downArrow).visibility = View.VISIBLE

        view?.visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tipText).text = text
    }

    fun hide() {
        view?.visibility = View.GONE
    }
}
