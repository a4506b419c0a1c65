/*
 * A DevicePowerSaverOff variant whose hooks do nothing; instead, a caller uses
 * showSnackBarIfDisabled to show a battery-saving snackbar prompt when isEnabled returns false.
 */
package com.cyvodor.cairn

import android.content.Context

class PowerSaverOffForCurrentLocation : DevicePowerSaverOff() {
    /**
     * Left empty, so no notification is posted and the callback is not invoked.
     */
    override fun takeActionWhenNotEnabled(context: Context, callback: (DeviceState) -> Unit) {
    }

    override fun cancelNotification(context: Context) {
    }

    fun showSnackBarIfDisabled(context: Context) {
        if (!isEnabled(context)) {
            val powerSaverBody = context.getString(R.string.prompt_battery_saving_current_location)
            yesNowShowSnackbar(powerSaverBody, context)
        }
    }
}
