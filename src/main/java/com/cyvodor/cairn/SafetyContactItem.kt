/*
 * Binds one row of a contact list. A footer row shows only the add-contact layout. A contact row
 * shows a two-line name label, a placeholder and then the contact's photo, and a checkbox and
 * dimming that follow the contact's selected flag. getLabel builds the label that fillInView puts
 * into the name view, and getLayoutRes names the layout whose views fillInView looks up.
 * theMenuButton holds the three-dots view of the row last bound as a contact.
 */
package com.cyvodor.cairn

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.cyvodor.cairn.models.SafetyContact
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.SimpleFlexibleItem

data class SafetyContactItem(val contact: SafetyContact, val isFooter: Boolean = false) : SimpleFlexibleItem() {
    var theMenuButton: View? = null

    override fun fillInView(itemView: View) {
        // The layout not in use is made INVISIBLE rather than GONE, so it still takes part in
        // layout while hidden.
        if (isFooter) {
            itemView.findViewById<ConstraintLayout>(R.id.addContactLayout).visibility = View.VISIBLE
            itemView.findViewById<ConstraintLayout>(R.id.contactLayout).visibility = View.INVISIBLE
        } else {
            itemView.findViewById<ConstraintLayout>(R.id.addContactLayout).visibility = View.INVISIBLE
            itemView.findViewById<ConstraintLayout>(R.id.contactLayout).visibility = View.VISIBLE
            // Footer rows leave theMenuButton unchanged, so after a footer bind it can still hold
            // a view from an earlier contact row.
            theMenuButton = itemView.findViewById<ImageView>(R.id.threeDots)
            itemView.findViewById<TextView>(R.id.contactName)?.apply {
                text = getLabel(itemView.context)
            }
            // The picture is reset before glideImageTo is asked for contact.photoUri, so a reused
            // row starts from the placeholder instead of the previous contact's picture.
            itemView.findViewById<ImageView>(R.id.profilePic).setImageResource(R.drawable.profile_placeholder)
            glideImageTo(itemView, itemView.findViewById<ImageView>(R.id.profilePic), contact.photoUri)

            // An unselected contact gets an empty checkbox and a half-transparent picture, and
            // getLabel greys its text to match.
            if (contact.selected) {
                itemView.findViewById<ImageView>(R.id.checkmark).setImageResource(R.drawable.checkbox_on)
                itemView.findViewById<ImageView>(R.id.profilePic).alpha = 1.0f
            } else {
                itemView.findViewById<ImageView>(R.id.checkmark).setImageResource(R.drawable.checkbox_off)
                itemView.findViewById<ImageView>(R.id.profilePic).alpha = 0.5f
            }
            itemView.findViewById<ImageView>(R.id.threeDots).visibility = View.VISIBLE
        }
    }

    fun getLabel(context: Context): SpannableStringBuilder {
        // With displayName "Ana" and secondaryLabel "Mom", the full text is "Ana\nMom" and
        // startFontSize is "\nMom", which has length 4.
        val startFontSize = "\n${contact.secondaryLabel}"
        val spanString = SpannableStringBuilder("${contact.displayName}$startFontSize")
        val typeFace = ResourcesCompat.getFont(context, R.font.nexa_bold)

        // The bold font covers only the name, characters 0 until 3 in the example above.
        spanString.setSpan(CustomTypefaceSpan(typeFace), 0, contact.displayName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        if (!contact.selected) {
            // The grey span runs from 0 until 3 + 4 = 7 in the example, the whole string. The
            // inclusive flags also let it cover text inserted at either end.
            spanString.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.cairnWhite50Alpha)),
                    0,
                    contact.displayName.length + startFontSize.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }

        return spanString
    }

    override fun getLayoutRes(): Int {
        return R.layout.layout_safety_circle
    }
}
