/*
 * Base item for FlexibleAdapter lists: the adapter builds a SimpleViewHolder for each view, and
 * every bind passes that holder's root view to the subclass's fillInView.
 */
package com.cyvodor.cairn.util

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFlexible

/** A Flexible item using a plain [SimpleViewHolder]; subclasses fill in the item view in [fillInView]. */
abstract class SimpleFlexibleItem : AbstractFlexibleItem<SimpleViewHolder>() {
    override fun createViewHolder(view: View, adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>): SimpleViewHolder {
        return SimpleViewHolder(view, adapter)
    }

    /**
     * Position and payloads are ignored, so each bind redraws the whole view, and a null holder is
     * skipped.
     */
    override fun bindViewHolder(adapter: FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>?, holder: SimpleViewHolder?, position: Int, payloads: MutableList<Any?>) {
        val itemView = holder?.itemView
        if (itemView != null) {
            fillInView(itemView)
        }
    }

    abstract fun fillInView(itemView: View)
}
