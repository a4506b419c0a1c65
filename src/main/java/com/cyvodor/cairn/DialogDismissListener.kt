/*
 * Click listener that dismisses the wrapped dialog, rather than cancelling it, on tap.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.view.View

class DialogDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(vThis: View?) {
        dialog.dismiss()
    }
}
