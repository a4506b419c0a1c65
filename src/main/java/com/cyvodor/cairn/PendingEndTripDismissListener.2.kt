package com.cyvodor.cairn

import android.app.Dialog
import android.view.View

// Click listener that dismisses the pending end-trip options dialog.
class PendingEndTripDismissListener(private val dialog: Dialog) : View.OnClickListener {
    /*
    Dismisses the dialog when the view is clicked.
        @param view: View that was clicked
     */
    override fun onClick(view: View) {
        // dismiss() closes the dialog without running its cancel listener.
        dialog.dismiss()
    }
}
