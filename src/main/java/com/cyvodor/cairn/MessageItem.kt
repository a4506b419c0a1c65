/*
 * Wraps one string as a list item whose layout, R.layout.layout_message, displays it; fromStrings
 * maps a list to items one-to-one, keeping order.
 */
package com.cyvodor.cairn

import android.view.View
import android.widget.TextView

import com.cyvodor.cairn.util.SimpleFlexibleItem

data class MessageItem(val message: String) : SimpleFlexibleItem() {

    companion object {
        fun fromStrings(messages: List<String>): List<MessageItem> {
            return messages.map { MessageItem(it) }
        }
    }

    override fun getLayoutRes(): Int = R.layout.layout_message

    override fun fillInView(itemView: View) {
        // If the inflated layout has no waypointName view, the text is left unset.
        itemView.findViewById<TextView>(R.id.waypointName)?.text = message
    }

}
