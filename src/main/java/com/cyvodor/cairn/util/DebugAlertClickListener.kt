/*
 * Click listener that cancels the given dialog whenever the view is clicked.
 */
package com.cyvodor.cairn.util

import android.app.Dialog
import android.view.View

class DebugAlertClickListener(private val dialog: Dialog) : View.OnClickListener
{
    override fun onClick(view: View) {
        dialog.cancel()
    }
}
