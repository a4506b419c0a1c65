package com.cyvodor.cairn

// Asks for a tracking prompt once the user has been sent away from the app.
class DeviceStateAwayListener : ((DeviceState) -> Unit) {
    override fun invoke(deviceState: DeviceState) {
        // Every other state is ignored, and this listener never clears the flag.
        if (deviceState == DeviceState.UserSentAway) {
            MainActivity.promptTracking = true
        }
    }
}
