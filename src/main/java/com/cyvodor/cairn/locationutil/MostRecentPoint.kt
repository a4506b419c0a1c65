/*
 * Room entity holding a single last-logged position under id 1, with shouldLog deciding whether a
 * new fix is far enough from it in both time and distance to record.
 */
package com.cyvodor.cairn.locationutil

import android.location.Location
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.cyvodor.cairn.util.LocationSettings
import com.cyvodor.cairn.util.asLatLng
import com.cyvodor.cairn.util.safeDistanceTo
import java.lang.System.currentTimeMillis

@Entity
data class MostRecentPoint (
    @PrimaryKey var id: Int, // only one value is stored
    var latitude: Double,
    var longitude: Double,
    var recordedDate: Long // time as long
)
{
    /**
     * Default row at 0.0, 0.0 stamped with the current time, so shouldLog rejects fixes until
     * minMillisBetweenPoints has passed.
     */
    @Ignore
    constructor() : this(
        1,
        0.0,
        0.0,
        currentTimeMillis()
    )

    @Ignore
    constructor(location: Location) : this(
        1,
        location.latitude,
        location.longitude,
        location.time
    )

    fun shouldLog(newLocation: Location, settings: LocationSettings): Boolean {
        System.out.println("tm: shouldLog?")
        // Example: recorded at 10000 ms with a 5000 ms minimum, a fix at 14999 is refused, while
        // one at 15000 goes on to the distance check.
        if(newLocation.time < recordedDate + settings.minMillisBetweenPoints)   // too soon
            return false
        if(newLocation.asLatLng.safeDistanceTo(latitude, longitude) < settings.minMetersBetweenPoints)   // too short of a distance
            return false
        return true
    }
}
