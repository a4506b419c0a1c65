/*
 * Base for device services enabled by launching an intent: subclasses supply the intent, which
 * enable starts and getIntentToEnableIfThereIsOne returns.
 */
package com.cyvodor.cairn

import android.content.Context
import android.content.Intent

abstract class IntentActionDeviceService : DeviceService()
{
    abstract fun getIntentToEnable(context: Context) : Intent

    override fun enable(context: Context)
    {
        context.startActivity(getIntentToEnable(context))
    }

    override fun getIntentToEnableIfThereIsOne(context: Context): Intent? {
        return getIntentToEnable(context)
    }
}
