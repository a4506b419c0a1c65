/*
 * Declares read-only string properties that describe the device and its SDK level.
 */
package com.cyvodor.cairn

interface DeviceInfo {

    val MODEL: String
    val MANUFACTURER: String
    val DEVICE: String
    val BRAND: String
    val VERSION_SDK_INT: String
}
