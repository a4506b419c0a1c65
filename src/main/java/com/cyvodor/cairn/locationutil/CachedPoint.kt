/*
 * Defines the Room row for a location point waiting to be uploaded, and converts it into the point
 * shape the API request carries.
 */
package com.cyvodor.cairn.locationutil

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import com.cyvodor.cairn.api.SubmitCallCoverageRequest
import com.cyvodor.cairn.util.toUTCForServerWithTZOfset

@Entity(tableName = "cachedpoints")
data class CachedPoint(
    @PrimaryKey(autoGenerate = true) var id: Long?,

    var cairnId: String,

    var latitude: Double,

    var longitude: Double,

    var altitude: Double,

    var transactionId: Long,

    var horizontalAccuracy: Float?,

    var verticalAccuracy: Float?,

    var recordedDate: Long,

    var network: String?,

    var locationName: String?,

    var batteryLevelPercent: Int?,

    var wifi: Int?,

    var signalStrength: Int?
    ) {
    /**
     * Room ignores this no-argument constructor. It builds a blank point stamped with the current
     * time, and its null id lets Room assign one on insert.
     */
    @Ignore
    constructor(): this(
        null, "", 0.0, 0.0, 0.0, 0, null, null, System.currentTimeMillis(), null, null, null, null, null)

    /**
     * Numbers become strings and the timestamp becomes a server-format date. Kotlin prints a null
     * accuracy or battery level as the text null, while wifi and signalStrength pass through as
     * nullable integers.
     */
    fun toPointData(): SubmitCallCoverageRequest.PointData {
        return SubmitCallCoverageRequest.PointData(
            cairnId,
            latitude.toString(),
            longitude.toString(),
            altitude.toString(),
            horizontalAccuracy.toString(),
            verticalAccuracy.toString(),
            CalendarFromTimeInMillis(recordedDate).toUTCForServerWithTZOfset(),
            network,
            locationName,
            batteryLevelPercent.toString(),
            wifi,
            signalStrength,
            null
        )
    }
}
