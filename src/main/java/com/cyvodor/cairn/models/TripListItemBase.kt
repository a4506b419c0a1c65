/*
 * Base for rows in the trip list that remembers the view it is bound to and keeps itself
 * registered with BoundTripListItemManager only while bound. Code elsewhere can then reach
 * on-screen rows through that manager and redraw them with onProfilePhotoChange.
 */
package com.cyvodor.cairn.models

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.cyvodor.cairn.util.SimpleFlexibleItem
import com.cyvodor.cairn.util.SimpleViewHolder

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

abstract class TripListItemBase : SimpleFlexibleItem() {
    var boundItemView: View? = null

    override fun bindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: SimpleViewHolder?,
        position: Int,
        payloads: MutableList<Any?>
    ) {
        super.bindViewHolder(adapter, holder, position, payloads)
        // The view is stored before registering, so a registered item always has a view to draw
        // into.
        this.boundItemView = holder?.itemView
        BoundTripListItemManager.add(this)

    }

    override fun unbindViewHolder(
        adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?,
        holder: SimpleViewHolder?,
        position: Int) {
        // The view is cleared and the item unregistered before the adapter unbinds, so no update
        // reaches a recycled view.
        this.boundItemView = null
        BoundTripListItemManager.remove(this)
        super.unbindViewHolder(adapter, holder, position)
    }

    abstract fun onProfilePhotoChange(newUrl: String)

    /**
     * Rows that show no trip return null.
     */
    abstract fun theTrip() : TripData?
}
