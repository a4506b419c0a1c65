/*
 * Checks whether background data restrictions (Data Saver) limit this app, and builds the settings
 * intent to lift them. Subclasses decide what happens when the check fails.
 */
package com.cyvodor.cairn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

abstract class DataSaverOff : IntentActionDeviceService() {

    override fun isEnabled(context: Context): Boolean {
        // If no ConnectivityManager is available, the setting is treated as fine.
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        // Only on a metered network on API 24 or later can the restriction apply; a status of
        // ENABLED means Data Saver limits this app.
        if (cm.isActiveNetworkMetered && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return cm.restrictBackgroundStatus != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        } else {
            return true
        }
    }

    override fun getIntentToEnable(context: Context): Intent {
        val intent = Intent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.action = Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS
            // The package URI opens this app's own exemption page; older versions fall back to the
            // general network usage screen.
            intent.data = Uri.fromParts("package", "com.cyvodor.cairn", null)
        } else {
            intent.action = Intent.ACTION_MANAGE_NETWORK_USAGE
        }
        return intent
    }

    override fun getName(): String = "Data Saver Off"
}
