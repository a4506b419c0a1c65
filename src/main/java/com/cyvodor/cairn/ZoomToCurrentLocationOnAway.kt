/*
 * Sets the shared zoom-to-current-location flag only when the state is UserSentAway.
 */
package com.cyvodor.cairn

internal object ZoomToCurrentLocationOnAway : (DeviceState) -> Unit {
    override fun invoke(state: DeviceState) {
        if (state == DeviceState.UserSentAway) {
            MainActivity.zoomMapToCurrentLocation = true
        }
    }
}
