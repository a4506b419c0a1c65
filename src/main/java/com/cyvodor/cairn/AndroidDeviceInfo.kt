/*
 * Exposes the device's Build identifiers through DeviceInfo; each getter reads Build on every
 * access, and the SDK level is returned as a decimal string.
 */
package com.cyvodor.cairn

import android.os.Build

class AndroidDeviceInfo() : DeviceInfo{
    override val DEVICE: String get() {
        return Build.DEVICE
    }
    override val BRAND: String get() {
        return Build.BRAND
    }
    override val MANUFACTURER: String get() {
        return Build.MANUFACTURER
    }
    override val MODEL: String get() {
        return Build.MODEL
    }
    override val VERSION_SDK_INT: String get() {
        return Build.VERSION.SDK_INT.toString()
    }
}
