package com.cyvodor.cairn

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager

abstract class MobileDataEnabled : DeviceService() {

    /**
     * Checks whether mobile data connections are able to be made, based on whether this device's SIM card is ready
     * and whether the mobile data setting is on.
     *
     * @param context the Context for this operation
     *
     * @return true if mobile data connections are enabled
     */
    override fun isEnabled(context: Context): Boolean {
        // A null service means the device has no telephony, which reports mobile data as not
        // enabled.
        val telephonyManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

        return telephonyManager != null &&
                telephonyManager.simState == TelephonyManager.SIM_STATE_READY &&
                Settings.Global.getInt(context.applicationContext.contentResolver, "mobile_data", 1) == 1
    }

    /**
     * Mobile data cannot be switched on from here, so enabling does nothing and the user is only
     * prompted.
     */
    override fun enable(context: Context) {
        // NOP
    }

    override fun getName(): String {
        return "Mobile Data On"
    }
}
