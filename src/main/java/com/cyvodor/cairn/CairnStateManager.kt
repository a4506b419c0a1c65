/*
 * Contract for the object that moves a cairn through CairnState values: starting, pending updates,
 * delayed check-in and start, cell-service recovery, ending and cancelling, each given a Context.
 * It exposes the current state, the active cairn and whether delayed work is needed. Observers
 * register through setDelegate and removeDelegate.
 */
package com.cyvodor.cairn

import android.content.Context
import com.cyvodor.cairn.models.NotificationCairn

interface CairnStateManager {
    fun startCairn(cairn: NotificationCairn, context: Context)
    fun attemptPendingCairnUpdate(
        cairn: NotificationCairn,
        context: Context
    )
    fun startPendingCairn(cairn: NotificationCairn, context: Context)
    fun onDelayedCheckIn(context: Context)
    fun onDelayedStart(context: Context)
    fun onGotCellService(context: Context)
    /**
     * The result is reported through responseHandler as a flag and a string, and an
     * EndCairnResponseHandlerManager is returned to the caller.
     */
    fun endCairn(
        context: Context,
        responseHandler: (Boolean, String) -> Unit
    ): EndCairnResponseHandlerManager
    fun cancelCairnStart(context: Context)
    val state: CairnState
    val activeCairn: NotificationCairn?
    val needsDelayedCheckIn: Boolean
    val needsDelayedStart: Boolean
    fun setDelegate(theDelegate: CairnStateChangeDelegate, context: Context)
    fun removeDelegate(theDelegate: CairnStateChangeDelegate)
}
