/*
 * Binds one carrier row: the display name, a checkbox image chosen by isSelected, and a "your
 * carrier" label for the user's own carrier.
 */
package com.cyvodor.cairn

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.cyvodor.cairn.util.SimpleFlexibleItem

data class CarrierItem(val carrierName: String, val carrierCode: String, val isUserCarrier: Boolean, val isSelected: Boolean): SimpleFlexibleItem() {


    override fun getLayoutRes(): Int {
        return R.layout.layout_carrier_checkbox
    }

    override fun fillInView(itemView: View) {
        itemView.findViewById<TextView>(R.id.carrierName).setText(carrierName)
        if (isSelected) {
            itemView.findViewById<ImageView>(R.id.carrierCheckmark).setImageResource(R.drawable.checkbox_on)
        } else {
            itemView.findViewById<ImageView>(R.id.carrierCheckmark).setImageResource(R.drawable.checkbox_off)
        }

        if (isUserCarrier) {
            itemView.findViewById<TextView>(R.id.carrierExtraLabel).setText(itemView.context.getString(R.string.your_carrier))
        } else {
            // The label is cleared explicitly so a reused row view does not keep text from another
            // carrier.
            itemView.findViewById<TextView>(R.id.carrierExtraLabel).text = ""
        }
    }


}
