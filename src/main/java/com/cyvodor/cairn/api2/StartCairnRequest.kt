package com.cyvodor.cairn.api2

import com.cyvodor.cairn.api.CairnAPI
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.util.timeZoneString
import com.cyvodor.cairn.util.toUTCForServer
import com.google.gson.annotations.SerializedName
import java.util.Calendar

/** Sent to the server to register a new outing. */
class StartCairnRequest(
    /** Unique cairn identifier. */
    @SerializedName("c")
    val cairnId: String,
    /** Destination place name (human-readable). */
    @SerializedName("w")
    val destinationName: String,
    /** Destination latitude as a decimal string. */
    @SerializedName("lt")
    val destinationLatitude: String,
    /** Destination longitude as a decimal string. */
    @SerializedName("lg")
    val destinationLongitude: String,
    /** Expected return date and time in UTC. */
    @SerializedName("dt")
    val returnDateUTC: String,
    /**
     * User's local timezone string.
     * See [com.cyvodor.cairn.util.getTimeZoneString] for format details.
     */
    @SerializedName("tz")
    val timeZone: String,
    /** Human-readable return time as [com.cyvodor.cairn.models.NotificationCairn.checkInDateText]. */
    @SerializedName("e")
    val friendlyReturnTime: String,
    /** This device's unique ID. */
    @SerializedName("d")
    val deviceId: String,
    /** Check-in message. */
    @SerializedName("m")
    val message: String,
    @SerializedName("r2")
    val recipients: List<CairnRecipient>,
    @SerializedName("sendsms")
    val sendSMS: Boolean = false,
    /** True when the user has restricted notifications to overdue-only. */
    @SerializedName("overdueonly")
    val overdueOnly: Boolean = false,
    @SerializedName("tf")
    val timeFilter: Int = 3,
    @SerializedName("df")
    val distanceFilter: Int = 40,
    @SerializedName("rf")
    val resubmitFilter: Int = 30,
    @SerializedName("v")
    val apiVersion: String = CairnAPI.API_VERSION

) {
    /**
     * Secondary constructor that builds a [StartCairnRequest] from a raw [Waypoint].
     */
    constructor(
        cairnId: String,
        destination: Waypoint,
        returnTime: Calendar,
        returnTimeText: String,
        deviceId: String,
        message: String,
        recipients: List<CairnRecipient>
    ) : this(
        cairnId,
        destination.name ?: "This place",
        destination.lat.toString(),
        destination.lng.toString(),
        returnTime.toUTCForServer(),
        returnTime.timeZoneString,
        returnTimeText,
        deviceId,
        message,
        recipients
    )

    /**
     * Constructs a [StartCairnRequest] from a [NotificationCairn].
     */
    constructor(
        cairn: NotificationCairn,
        deviceId: String,
        sendSMS: Boolean = false
    ) : this(
        cairn.cairnID,
        cairn.destination?.name ?: "This place",
        cairn.destination?.lat.toString(),
        cairn.destination?.lng.toString(),
        cairn.checkInDate.toUTCForServer(),
        cairn.checkInDate.timeZoneString,
        cairn.checkInDateText,
        deviceId,
        cairn.message,
        cairn.safetyContacts.map { r -> CairnRecipient(r) },
        sendSMS,
        cairn.overdueOnly
    )
}
