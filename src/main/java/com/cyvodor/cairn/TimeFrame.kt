package com.cyvodor.cairn

import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.util.dayIsAfter
import com.cyvodor.cairn.util.dayIsBefore
import java.util.Date

data class TimeFrame(var startDate: Date, var endDate: Date?) {
    fun matches(trip: TripData): Boolean {
        // the trip's start date is on a day before the start of the time frame
        if (trip.startDate.dayIsBefore(this.startDate)) {
            return false
        }

        // the trip's start date is after the end date of the time frame
        val endDate = this.endDate
        if (endDate != null && trip.startDate.dayIsAfter(endDate)) {
            return false
        }

        return true
    }
}
