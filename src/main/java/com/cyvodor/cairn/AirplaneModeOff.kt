/*
 * Supplies the airplane-mode condition to IntentActionDeviceService: isEnabled reads the
 * airplaneModeOn extension through the application context, and getIntentToEnable sends the user
 * to the system airplane-mode settings instead of changing the mode itself.
 */
package com.cyvodor.cairn

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.cyvodor.cairn.util.airplaneModeOn

/**
 * "Enabled" here means airplane mode is off; the airplane
 * mode settings screen is opened to turn it off.
 */
abstract class AirplaneModeOff : IntentActionDeviceService() {

    override fun isEnabled(context: Context): Boolean {
        return !context.applicationContext.airplaneModeOn
    }

    override fun getIntentToEnable(context: Context): Intent {
        return Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
    }

    override fun getName(): String = "Airplane Mode Off"
}
