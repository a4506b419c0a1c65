/*
 * Room entity for a location sample waiting in the StashedPoints table, indexed on transactionId
 * and turned into the submission payload by toPointData.
 */
package com.cyvodor.cairn.locationutil

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.cyvodor.cairn.api.SubmitCallCoverageRequest
import com.cyvodor.cairn.util.toUTCForServerWithTZOfset

@Entity(
     tableName = "StashedPoints",
     indices = arrayOf(Index(value= ["transactionId"]))
     )
/**
 * id defaults to 0, which autoGenerate treats as unset, so Room assigns a new key on insert. A
 * point read back keeps its key, and the DAO's delete and REPLACE insert match rows on that key.
 */
data class StashedPoint(
      @ColumnInfo(name="cairnid") var cairnId: String,
      @ColumnInfo(name="latitude") var latitude: Double,
      @ColumnInfo(name="longitude") var longitude: Double,
      @ColumnInfo(name="altitude") var altitude: Double,
      @ColumnInfo(name="transactionId") var transactionId: Long,
      @ColumnInfo(name="horizontalAccuracy") var horizontalAccuracy: Float?,
      @ColumnInfo(name="verticalAccuracy") var verticalAccuracy: Float?,
      @ColumnInfo(name="recordedDate") var recordedDate: Long,
      @ColumnInfo(name="network") var network: String?,
      @ColumnInfo(name="Location Name") var locationName: String?,
      @ColumnInfo(name="Battery Level") var batteryLevelPercent: Int?,
      @ColumnInfo(name="Wifi Enabled") var wifi: Int?,
      @ColumnInfo(name="Signal Strength") var signalStrength: Int?,
      @PrimaryKey(autoGenerate = true) var id: Long = 0
)
{

    // Creates an empty point with transactionId 0 and the current time.
    @Ignore
    constructor() : this("",
        0.0,
        0.0,
        0.0,
        0L,
        null,
        null,
        System.currentTimeMillis(),
        null,
        null,
        null,
        null,
        null)

    // Latitude, longitude, altitude, both accuracies and battery level are sent as text. Network,
    // location name, wifi and signal strength pass through unchanged, and the final argument is
    // null.
    fun toPointData(): SubmitCallCoverageRequest.PointData {
        // recordedDate holds epoch milliseconds. It is wrapped in a calendar and then formatted by
        // toUTCForServerWithTZOfset.
        return SubmitCallCoverageRequest.PointData(this.cairnId,
                this.latitude.toString(),
                this.longitude.toString(),
                this.altitude.toString(),
                this.horizontalAccuracy.toString(),
                this.verticalAccuracy.toString(),
                CalendarFromTimeInMillis(this.recordedDate).toUTCForServerWithTZOfset(),
                this.network,
                this.locationName,
                this.batteryLevelPercent.toString(),
            this.wifi,
            this.signalStrength,
            null)
    }
}
