/*
 * Click listener that cancels the wrapped dialog whenever its view is tapped.
 */
package com.cyvodor.cairn

import android.app.Dialog
import android.view.View

class DialogCancelListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(vThis: View?) {
        dialog.cancel()
    }
}
