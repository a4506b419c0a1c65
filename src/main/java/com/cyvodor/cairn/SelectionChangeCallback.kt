/*
 * Forwards every selection change, including a null waypoint, straight to the activity's
 * onSelectionChange.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.traildb.TrailDB

class SelectionChangeCallback(private val trailDB: TrailDB, private val activity: MainActivity) :
    (Waypoint?) -> Unit {
    override fun invoke(origin: Waypoint?) {
        activity.onSelectionChange(origin)
    }
}
