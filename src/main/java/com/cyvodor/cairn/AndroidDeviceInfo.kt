package com.cyvodor.cairn

import android.os.Build

/**
 * Exposes the Build fields through DeviceInfo, with the SDK level returned as a string.
 */
class AndroidDeviceInfo() : DeviceInfo{
    override fun getDEVICE(): String {
        return Build.DEVICE
    }
    override fun getBRAND(): String {
        return Build.BRAND
    }
    override fun getMANUFACTURER(): String {
        return Build.MANUFACTURER
    }
    override fun getMODEL(): String {
        return Build.MODEL
    }
    override fun getVERSION_SDK_INT(): String {
        return Build.VERSION.SDK_INT.toString()
    }
}
