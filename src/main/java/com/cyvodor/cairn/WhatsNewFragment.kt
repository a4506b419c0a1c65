/*
 * A fragment that shows the what's-new layout; its close button makes the view invisible, while
 * show and hide switch visibility from outside.
 */
package com.cyvodor.cairn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class WhatsNewFragment : Fragment() {
	companion object {
		fun newInstance():WhatsNewFragment {
			return WhatsNewFragment()
		}
	}

	fun View?.setOnClickListener(resourceId: Int, callback: ()->Unit) {
		(this?.findViewById<View>(resourceId) as View).setOnClickListener {
			callback()
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val mainView = inflater.inflate(R.layout.whats_new_layout, container, false)
		mainView.setOnClickListener(R.id.whatsNewCloseButton){
			// Close uses INVISIBLE, which keeps the layout space, while hide uses GONE.
			mainView?.visibility = View.INVISIBLE
		}
		return mainView
	}

	fun show() { view?.visibility = View.VISIBLE }
	fun hide() { view?.visibility = View.GONE }

}
