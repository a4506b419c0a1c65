package com.cyvodor.cairn

import android.content.Context

//Prompts the user to enable GPS so tracking can run
class GPSOnForTracking : DeviceLocation()
{
    override fun takeActionWhenNotEnabled(context: Context, callback : (DeviceState) -> Unit)
    {
        val title = context.getString(R.string.prompt_gps_is_disabled)
        val description = context.getString(R.string.prompt_enable_gps_tracking)
        promptToEnableWithGoToSettingsButton(title, description, context, callback)
    }

    override fun cancelNotification(context: Context)
    {
        //nothing to do here.
    }
    /**
     * Tracking cannot run without GPS, so this service is required.
     */
    override val isRequired: Boolean get() {
        return true
    }
}
