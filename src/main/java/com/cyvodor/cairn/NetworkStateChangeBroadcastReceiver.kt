/*
 * Watches broadcasts for a change in cell service, starting from the state read at construction,
 * and calls stateManager.onGotCellService only when service goes from absent to present. Losing
 * service just updates the stored flag.
 */
package com.cyvodor.cairn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cyvodor.cairn.util.hasCellService

class NetworkStateChangeBroadcastReceiver(context: Context, val stateManager: CairnStateManager)
    : BroadcastReceiver()
{
    var hadCellService = context.hasCellService

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            val hasCellService = context.hasCellService

            if (hadCellService != hasCellService) {
                hadCellService = hasCellService

                if (hasCellService) {
                    stateManager.onGotCellService(context)
                }
            }
        }
    }

}
