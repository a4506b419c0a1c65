/*
 * Supplies fixed DeviceInfo values; each getter returns a constant string, so VERSION_SDK_INT is
 * not numeric here.
 */
package com.cyvodor.cairn

class MockDeviceInfo: DeviceInfo {

    override val BRAND: String
        get() = "Test"
    override val DEVICE: String
        get() = "Test Framework"
    override val MANUFACTURER: String
        get() = "Test"
    override val MODEL: String
        get() = "Test"
    override val VERSION_SDK_INT: String
        get() = "Test"

}
