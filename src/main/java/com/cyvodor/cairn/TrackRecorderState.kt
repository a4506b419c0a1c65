/*
 * Four track recorder states, each paired with a fixed integer value.
 */
package com.cyvodor.cairn

enum class TrackRecorderState(val value: Int) {
    NoTrack(0),
    Active(1),
    Paused(2),
    Initializing(3)
}
