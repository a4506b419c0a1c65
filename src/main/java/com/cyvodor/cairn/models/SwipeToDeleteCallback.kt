/*
 * Sets up ItemTouchHelper with no drag directions and both horizontal swipe directions; because
 * onMove returns false, no move is ever accepted.
 */
package com.cyvodor.cairn.models

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows are swiped left or right to delete; dragging is off, so
 * subclasses only implement onSwiped.
 */
abstract class SwipeToDeleteCallback : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean {
        return false
    }
}
