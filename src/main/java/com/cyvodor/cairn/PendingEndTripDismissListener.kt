/*
 * A click listener that dismisses the dialog it was constructed with.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.view.View

class PendingEndTripDismissListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
