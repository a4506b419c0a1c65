/*
 * Callbacks a registered delegate receives about cairn state changes and start or end results.
 */
package com.cyvodor.cairn

interface CairnStateChangeDelegate {
    fun onStateChange()
    fun onPendingStartCairnSuccess() : Boolean
    fun onStartCairnSuccess()
    fun onDelayedEndCairnSuccess(): Boolean
    fun onStartCairnError(code: Int, message: String)
}
