package com.cyvodor.cairn

import android.app.Dialog
import android.view.View

// Click listener that cancels the "What's New" dialog.
class WhatsNewCancelListener(private val dialog: Dialog) : View.OnClickListener {

    /*
    Cancels the dialog when the view is clicked.
        @param view: View that was clicked
     */
    override fun onClick(view: View) {
        // cancel() runs the dialog's cancel listener, if any, before dismissing it.
        dialog.cancel()
    }
}
