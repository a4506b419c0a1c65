/*
 * Shows FlexibleAdapter items with selection turned off by IDLE mode. Each item click's view and
 * position go to onClickCallback, and the listener returns true.
 */
package com.cyvodor.cairn.util

import android.view.View
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

class NoSelectAdapter<T: IFlexible<*>>(items: List<T>,
                                       val onClickCallback: (View, Int) -> Unit
) : FlexibleAdapter<T>(items) {

    init {
        mode = Mode.IDLE
        addListener(FlexibleAdapter.OnItemClickListener { view, position ->
            onClickCallback.invoke(view, position)
            true
        })
    }
}
