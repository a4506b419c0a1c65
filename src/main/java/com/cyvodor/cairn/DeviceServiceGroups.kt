/*
 * Holds fixed lists of device-service checks and runs them in two ways. promptForServices walks a
 * list one service at a time, starting each check only from the previous check's callback, and
 * stops at the first blocking result. checkServicesAndNotify starts every check at once without
 * waiting on earlier ones. cancelNotifications calls cancelNotification on every service in the
 * list.
 */
package com.cyvodor.cairn

import android.content.Context

class DeviceServiceGroups {

    companion object {
        val CurrentLocationServices = listOf(GPSOnForCurrentLocation())
        val TrackingServices = listOf(GPSOnForTracking())
        val CairnServices = listOf(MobileDataOnForCairn(), AirplaneModeOffForCairn(), GPSOnForCairn(), PowerSaverOffForCairn(), DataSaverOffForCairn())
        val AllServices = listOf(MobileDataOnForCairn(), AirplaneModeOffForCairn(), GPSOnForCairn(), PowerSaverOffForCairn(), DataSaverOffForCairn())

        /**
         * An empty list calls successCallback at once. A blocking result ends the chain, so later
         * services are never checked and successCallback never fires. If failureCallback is null,
         * the chain just stops.
         */
        fun promptForServices(services : List<DeviceService>, context : Context, successCallback : (()->Unit)?, failureCallback : ((DeviceState)->Unit)? = null) {
            // The copy keeps the caller's list unchanged and is the queue shared by every
            // invokeNext call.
            val remainingServices = services.toMutableList()
            fun invokeNext() {
                if (remainingServices.size > 0) {
                    // The service is removed before its check starts, so when the callback calls
                    // invokeNext again it reaches the next service.
                    val service = remainingServices.removeAt(0)
                    service.verifyEnabledState(context, { deviceSt ->
                        when (deviceSt) {
                            DeviceState.Enabled -> invokeNext()
                            DeviceState.Disabled -> {
                                // A disabled optional service is skipped. Only a disabled required
                                // service stops the chain.
                                if (!service.isRequired) {
                                    invokeNext()
                                } else {
                                    failureCallback?.invoke(DeviceState.Disabled)
                                }
                            }
                            // This fails whatever isRequired is.
                            DeviceState.UserSentAway -> {
                                failureCallback?.invoke(DeviceState.UserSentAway)
                            }
                        }
                    })
                } else {
                    successCallback?.invoke()
                }
            }
            invokeNext()
        }

        fun cancelNotifications(services : List<DeviceService>, context : Context) {
            services.forEach { service ->
                service.cancelNotification(context)
            }
        }

        /**
         * The checks run side by side rather than in a chain. The callback does nothing in any
         * state, so the only work done is what verifyEnabledState itself does.
         */
        fun checkServicesAndNotify(services : List<DeviceService>, context : Context) {
            services.forEach { service ->
                service.verifyEnabledState(context, { deviceState ->
                    when (deviceState) {
                        DeviceState.Enabled -> {}
                        DeviceState.UserSentAway -> {}
                        DeviceState.Disabled -> {}
                    }
                })
            }
        }

    }
}
