package com.cyvodor.cairn.models

import android.content.Context
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.cyvodor.cairn.TripType
import com.cyvodor.cairn.api2.CairnRecipient
import com.cyvodor.cairn.util.TrackActivityType
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A trip's data from the server.
 *
 * @property tripId Unique identifier from server
 * @property startDate The date the cairn was created
 * @property endDate Date of check in or EXPIRED, or null if it has no end (ongoing).
 * @property tripName trip name
 * @property ownerEmail The email address of the cairn's organizer.
 * @property deleted Flag indicating record has been marked deleted on server.
 * @property type Raw trip type, mapped to [TripType] by [tripType]
 * @property updatedAt Local time this record was updated.
 * @property simplePoints Representative path [TripSimplePoints].
 * @property destination User-entered destination
 * @property cairnIsCheckedIn Flag indicating if cairn has been checked in.
 * @property safetyContacts Array of safety contacts the cairn has been sent to.
 * @property cairnMessage Message sent to safety contacts.
 * @property cairnPoints List of [CairnPoint]s.
 * @property latitude Current latitude of location.
 * @property longitude Current longitude of location.
 */

@Entity
@TypeConverters(Converters::class)
data class TripData(

    @PrimaryKey
    @SerializedName("cairn_id")
    val tripId: String,

    @SerializedName("cairn_start")
    val startDate: Date,

    @SerializedName("cairn_checkin")
    var endDate: Date?,

    @SerializedName("trip_name")
    var tripName: String,

    @SerializedName("email")
    val ownerEmail: String,

    var deleted: Boolean,

    @SerializedName("_type")
    val type: String,

    var updatedAt: Date,

    @SerializedName("simple_points")
    var simplePoints: TripSimplePoints,

    @SerializedName("destination")
    var destination: String,

    @SerializedName("safe")
    val cairnIsCheckedIn: Boolean?,

    @SerializedName("recipients")
    val safetyContacts: List<CairnRecipient>?,

    @SerializedName("msg")
    val cairnMessage: String?,

    @SerializedName("points")
    val cairnPoints: List<CairnPoint>?,

    @SerializedName("lat")
    var latitude: Double?,

    @SerializedName("lon")
    var longitude: Double?,

    @SerializedName("expected_return")
    val expectedReturnLabel: String?,

    @SerializedName("expected_return_dt")
    val expectedReturnDate: Date?,

    @SerializedName("timezone")
    val timezone: String?,

    @SerializedName("track_total")
    var trackTotal: TrackTotal?,

    @SerializedName("track_activity_type")
    var trackActivity: String?,

    // null unless this is a local track
    var localTrackState: String? = null

    ) {
    /**
     * Trip type parsed from [type], defaulting to [TripType.SafetyNotification]
     *
     */
    val tripType: TripType
        get() {
            // An unknown or unmapped raw type is treated as a safety notification, so
            // isSafetyNotification is also true for it.
            return TripType.from(this.type) ?: TripType.SafetyNotification
        }

    /**
     *  Is this a local track i.e. never been posted to server
     *
     * */
    val isLocalTrack : Boolean
        get() = localTrackState != null

    /**
     *  Is locally active i.e. being recorded. False if already uploaded to server.
     *
     * */
    val isActive: Boolean
        get() =
            (localTrackState == LOCAL_ACTIVE)

    /**
     *  Is pending upload to the server
     *
     * */
    val uploadPending : Boolean
        get() =
            (localTrackState == LOCAL_UPLOAD_PENDING)

    /**
     *  Are points currently being uploaded
     *
     * */
    val uploadingPoints: Boolean
        get() =
            (localTrackState?.startsWith(LOCAL_UPLOAD_STARTED_BASE) ?: false)

    /**
     * If currently uploading points to server, how many points have been sent
     *
     * */
    val pointsUploadedSoFar: Int
        get() {
            // should be of form started:xxx where xxx is the number of points that have been send
            if (uploadingPoints) {
                // The state must look like "local.upload.started:N". The extra 1 skips the colon,
                // so "local.upload.started:42" yields 42. A bare base with no count, or an empty
                // count, falls through to 0.
                val len = (localTrackState ?: "").length
                if (len > LOCAL_UPLOAD_STARTED_BASE.length + 1) {
                    val numberString =
                        localTrackState?.substring(LOCAL_UPLOAD_STARTED_BASE.length + 1) ?: ""
                    if (numberString.isNotEmpty()) {
                        // todo handle error cases
                        try {
                            val numUploaded = Integer.parseInt(numberString)
                            // A negative count is not returned and falls through to 0.
                            if (numUploaded >= 0)
                                return numUploaded
                        } catch (e: Error) {
                            println("Ignoring error while parsing local upload started points uploaded number: $e")
                        }
                    }
                }
            }
            // Not uploading, or no usable count, reads as nothing sent yet.
            return 0
        }

    /**
     *  Returns true if this is NOT a local track, i.e. it's on the server
     *
     * */
    val isOnServer : Boolean
        get() =
            !isLocalTrack

    /**
     * For debugging only
     */
    val debugInfo: String get() {
        return "TripData {local=$localTrackState, name=$displayName}"
    }

    /**
     * Only safety notifications have a share URL; every other type gives null.
     */
    fun getShareURL(context: Context): String? {
        if (isSafetyNotification) {
            return NotificationCairn.getLocateUrlFor(this.tripId, context)
        } else {
            return null // todo: implement track share url
        }
    }

    /**
     * A track always shows its own name, even when empty. Other trips fall back to the destination
     * when the name is empty.
     */
    val displayName: String
        get() = if (isTrack) {
                tripName
            } else {
                if (tripName.isNotEmpty()) tripName
                else destination
            }

    val name: String get() {
        return this.tripName
    }

    /**
     * With no track total, distance and the elevation figures below read as 0.0 rather than null.
     */
    val distance: Double get() {
        return trackTotal?.distance ?: 0.0
    }

    val highestElevReached: Double get() {
        return this.trackTotal?.highest ?: 0.0
    }

    val elevGain: Double get() {
        return this.trackTotal?.up ?: 0.0
    }

    val elevLoss: Double get() {
        return this.trackTotal?.down ?: 0.0
    }

    val isTrack: Boolean get() {
        return tripType == TripType.Track
    }

    val isSafetyNotification: Boolean get() {
        return tripType == TripType.SafetyNotification
    }

    val numPoints: Int get() {
        return simplePoints.numPoints
    }

    /**
     * Null when no activity type was recorded; otherwise TrackActivityType.from decides the
     * mapping.
     */
    val activityType: TrackActivityType? get() {
        return trackActivity?.let { TrackActivityType.from(it) }
    }

    /**
     * For a "cairn" type the span runs from start to check-in, or to the current time while no
     * check-in exists, so an ongoing cairn keeps growing. Other types take the track total's time,
     * scaled by 1000 as seconds, so 90.5 becomes 90500 ms; a missing total gives 0.
     */
    val durationInMilis: Long get() {
        if (type == "cairn") {
            return (endDate ?: Date()).time - startDate.time
        } else {
            return (trackTotal?.time?.times(1000.0))?.toLong() ?: 0L
        }
    }

    companion object {

        /**
         * The state strings separate local tracks from server records. Any non-null state makes
         * isLocalTrack true.
         */
        val LOCAL_ACTIVE = "local.active"
        val LOCAL_UPLOAD_PENDING = "local.upload.pending"
        private val LOCAL_UPLOAD_STARTED_BASE = "local.upload.started"
        /**
         * Builds the state that pointsUploadedSoFar parses; with 42 it gives
         * "local.upload.started:42".
         */
        fun LOCAL_UPLOAD_STARTED(pointsUploaded: Int): String {
            return "$LOCAL_UPLOAD_STARTED_BASE:$pointsUploaded"
        }
    }


}
