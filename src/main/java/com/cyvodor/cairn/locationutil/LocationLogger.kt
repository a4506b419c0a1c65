package com.cyvodor.cairn.locationutil

import android.location.Location
import android.os.Build

import com.cyvodor.cairn.api.SubmitCallCoverageRequest
import com.cyvodor.cairn.util.toUTCForServer

import java.util.Calendar

//Returns a calendar instance corresponding to the specified time in milliseconds UTC.
fun CalendarFromTimeInMillis(time: Long): Calendar {
    // Uses the default time zone; only the instant comes from time.
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = time
    return calendar
}

//Converts this Location object into point data for the server.
fun Location.toPointData() : SubmitCallCoverageRequest.PointData {
    val calendar = CalendarFromTimeInMillis(this.time)

    //Cairn ID not populated here, needed at another level
    val point = SubmitCallCoverageRequest.PointData("", latitude.toString(), longitude.toString(),
        altitude.toString(), accuracy.toString(), "", toUTCForServer(calendar))

    //Add vertical accuracy if it is valid
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.hasVerticalAccuracy()){
        point.verticalAccuracy = this.verticalAccuracyMeters.toString()
    }

    return point
}

/**
 * Starts a new unpooled thread per call; exceptions are not caught here.
 */
fun doAsync(f: () -> Unit) { Thread { f.invoke() }.start() }
