/*
 * Callbacks the save-pin dialog sends when cancel or save is clicked.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.database.model.Waypoint

interface SavePinFragmentDelegate {
    fun savePinFragmentDidClickCancel()
    fun savePinFragmentDidClickSave(waypoint : Waypoint)
}
