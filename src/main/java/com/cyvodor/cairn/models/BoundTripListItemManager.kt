/*
 * Holds a process-wide set of trip list items registered via add and remove, and forwards a
 * profile photo URL change to every item still registered.
 */
package com.cyvodor.cairn.models

object BoundTripListItemManager {
    @JvmStatic
    private var boundItems = mutableSetOf<TripListItemBase>()

    fun clear() {
        boundItems.clear()
    }

    fun add(element: TripListItemBase) {
        boundItems.add(element)
    }

    fun remove(element: TripListItemBase) {
        boundItems.remove(element)
    }

    fun onProfilePhotoChange(newUrl: String) {
        for (base in boundItems) {
            base.onProfilePhotoChange(newUrl)
        }
    }
}
