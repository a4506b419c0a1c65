/*
 * Lifecycle states of a cairn, each paired with an integer value.
 */
package com.cyvodor.cairn

enum class CairnState(val value: Int) {
    NoCairn(0),
    PendingStart(1),
    Active(2),
    PendingEnd(3),
    AwaitingStartResponse(4)
}
