package com.cyvodor.cairn

enum class DeviceState {

    // Device is in the desired state
    Enabled,

    Disabled,

    /**
     * The check sent the user out of the app, for example to a settings screen, so the outcome is
     * not known yet.
     */
    UserSentAway
}
