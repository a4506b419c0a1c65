/*
 * List adapter that keeps one selected row. A click moves selectedIndex, toggles the adapter's
 * selection and redraws the old and new rows, then passes the click on to onClickCallback.
 */
package com.cyvodor.cairn.util

import android.view.View
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

class SingleSelectAdapter<T: IFlexible<*>>(items: List<T>, val onClickCallback: (v:View, i:Int) -> Unit): FlexibleAdapter<T>(items) {

    /**
     * -1 means nothing is selected.
     */
    var selectedIndex = -1

    init {
        mode = Mode.SINGLE
        addListener(FlexibleAdapter.OnItemClickListener {

            view, i ->
            if(selectedIndex != i) {
                val prevIndex = selectedIndex
                selectedIndex = i
                toggleSelection(selectedIndex)
                if(prevIndex != -1) {
                    notifyItemChanged(prevIndex)
                }
                if(selectedIndex != -1) {
                    notifyItemChanged(selectedIndex)
                }
            }
            onClickCallback.invoke(view, i)
            true
        })

    }

    /**
     * Rows are not notified here, unlike after a click.
     */
    fun setActivatedPosition(newIndex:Int) {
        selectedIndex = newIndex
        toggleSelection(newIndex)
    }
}
