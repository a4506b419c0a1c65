/*
 * Holds a reassignable NotificationCairn, created at construction, beside three navigation methods
 * that take no arguments.
 */
package com.cyvodor.cairn.UI

class NotificationState(
) {
    var transientCairn =  NotificationCairn()

    fun showStartCairnUI() {
        //TODO
    }

    fun goBack() {
        //TODO
    }

    fun showNextState() {
        //TODO
    }
}
