/*
 * Counts as enabled when power-save mode is off. A missing PowerManager is read as power saver
 * off, so the check passes. enable has an empty body.
 */
package com.cyvodor.cairn

import android.content.Context
import android.os.PowerManager

abstract class DevicePowerSaverOff: DeviceService() {

    override fun isEnabled(context: Context): Boolean
        = !((context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager?
                        )?.isPowerSaveMode
                    ?: false)

    override fun enable(context: Context) {
    }

    override fun getName(): String = "Power Saver Off"
}
