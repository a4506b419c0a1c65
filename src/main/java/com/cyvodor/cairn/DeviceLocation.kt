/*
 * Treats location as enabled only when the GPS provider is on. A missing LocationManager counts as
 * disabled. To enable location, it builds an intent that opens the system location-source settings
 * screen.
 */
package com.cyvodor.cairn

import android.content.Context
import android.content.Intent
import android.location.LocationManager

abstract class DeviceLocation: IntentActionDeviceService() {

    override fun isEnabled(context: Context): Boolean
        = (context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?)?.
                    isProviderEnabled(LocationManager.GPS_PROVIDER) // TODO: NETWORK PROVIDER?
                ?: false

    override fun getIntentToEnable(context: Context): Intent
        = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)

    override fun getName(): String = "Location Service On"
}
