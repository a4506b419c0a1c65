/*
 * RecyclerView extensions that install single-select or no-select adapters, then reach the current
 * adapter by a safe cast. The update, lookup and activation helpers do nothing or return null when
 * the adapter is not of the cast type. The cast to FlexibleAdapter<T> is unchecked on T because of
 * erasure.
 */
@file:JvmName("FlexibleItemUtilKt")

package com.cyvodor.cairn.util

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem

fun <T: AbstractFlexibleItem<SimpleViewHolder>> RecyclerView.useSingleSelectAdapter(items: List<T>, onClick: (view: View, position: Int) -> Unit) {
    adapter = SingleSelectAdapter(items, onClick)
}

fun <T: AbstractFlexibleItem<SimpleViewHolder>> RecyclerView.useNoSelectAdapter(items: List<T>, onClick: (view: View, position: Int) -> Unit) {
    adapter = NoSelectAdapter(items, onClick)
}

fun <T: AbstractFlexibleItem<SimpleViewHolder>> RecyclerView.updateDataSet(items: List<T>, animate: Boolean) {
    (adapter as? FlexibleAdapter<T>)?.apply {
        updateDataSet(items, animate)
        // Selection is cleared after each update so no old position stays selected against the new
        // items.
        clearSelection()
    }
}

fun <T: AbstractFlexibleItem<SimpleViewHolder>> RecyclerView.getItem(position: Int): T? {
    return (adapter as? FlexibleAdapter<T>)?.getItem(position)
}

fun RecyclerView.setActivatedPosition(position: Int) {
    (adapter as? SingleSelectAdapter<*>)?.setActivatedPosition(position)
}
