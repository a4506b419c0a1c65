package com.cyvodor.cairn

import android.app.Dialog
import android.view.View

/**
 * Cancels rather than dismisses, so the dialog's cancel listener also runs.
 */
class CancelDialogClickListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.cancel()
    }
}
