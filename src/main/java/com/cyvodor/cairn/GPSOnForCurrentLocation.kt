package com.cyvodor.cairn

import android.content.Context

//Prompts the user to enable GPS so the current location can be found
class GPSOnForCurrentLocation : DeviceLocation()
{
    override fun takeActionWhenNotEnabled(context: Context, callback : (DeviceState) -> Unit)
    {
        val title = context.getString(R.string.prompt_gps_is_disabled)
        val description = context.getString(R.string.prompt_enable_gps_current_location)
        promptToEnableWithGoToSettingsButton(title, description, context, callback)
    }

    override fun cancelNotification(context: Context)
    {
        //nothing to do here.
    }

    /**
     * Finding the current location cannot proceed without GPS, so this service is required.
     */
    override val isRequired: Boolean get() {
        return true
    }
}
