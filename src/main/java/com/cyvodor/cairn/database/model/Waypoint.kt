/*
 * Represents a named map point or rectangular area that is loaded from the POINTS table joined
 * with REGIONS and passed between Android components as a Parcelable. Rows arrive through RawQuery
 * with WayPointFactory, which calls the cursor constructor. Parcels go out through writeToParcel
 * and come back through CREATOR and the private parcel constructor. Geometry helpers derive
 * distances and LatLngBounds from the point or from its min/max box. Identity rests on id alone,
 * and custom waypoints take negative ids from the shared companion counter nextCustomId.
 */
package com.cyvodor.cairn.database.model

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.cyvodor.cairn.database.model.base.ModelFactory
import com.cyvodor.cairn.database.model.base.RawQuery
import com.cyvodor.cairn.traildb.distanceBetween
import com.cyvodor.cairn.traildb.safeDistanceTo
import com.cyvodor.cairn.util.Geometry
import com.cyvodor.cairn.util.MetersPerDegree
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

data class Waypoint(
        val id: Long = 0,
        val lat: Double = 0.0,
        val lng: Double = 0.0,
        val elev: Double = 0.0,
        var name: String? = null,
        val cleanName: String? = null,
        val type: String? = null,

        val parkingPass: String? = null,

        // "Metaphone" phonetic key, similar to Soundex.
        val metaphone: String? = null,

        val visibility: Int = 0,  // Bitmask of VisibleInAnnotations and VisibleInSearch

        val regionid: Long = 0,

        // Bounds of the area this waypoint covers; equal mins and maxes mean a single point.
        val latMin: Double = 0.0, val latMax: Double = 0.0,
        val lngMin: Double = 0.0, val lngMax: Double = 0.0,

        // Name of the region this waypoint belongs to.
        val regionname: String? = null,

        var isUserLocation: Boolean = false,

) : Parcelable {

    /**
     * Reads columns by position 0 to 15, so the query's select list must keep this order;
     * isUserLocation is not in the row and stays false.
     */
    constructor(cursor: Cursor) : this(
            id = cursor.getLong(0), lat = cursor.getDouble(1), lng = cursor.getDouble(2), elev = cursor.getDouble(3),
            name = cursor.getString(4), cleanName = cursor.getString(5), type = cursor.getString(6),
            parkingPass = cursor.getString(7), metaphone = cursor.getString(8),
            visibility = cursor.getInt(9), regionid = cursor.getLong(10),
            latMin = cursor.getDouble(11), latMax = cursor.getDouble(12), lngMin = cursor.getDouble(13), lngMax = cursor.getDouble(14),
            regionname = cursor.getString(15))

    /**
     * Declared outside the primary constructor, so it is left out of copy(), toString() and the
     * parcel.
     */
    var sortValue: Double = 0.0

    fun distanceTo(other: Waypoint): Double {
        return this.coordinate.safeDistanceTo(other.coordinate)
    }

    /**
     * Custom ids count down from -1, so any non-negative id, including the default 0, counts as a
     * database row.
     */
    val isInDatabase: Boolean get() = this.id >= 0

    val coordinate: LatLng get() = LatLng(lat, lng)

    // Note these would have to be re-done if we had bounds crossing the
    // +/- 180 degrees longitude line.
    val isArea: Boolean get() = latMax > latMin

    /**
     * Measures the west edge (latMin to latMax at lngMin) and the south edge (lngMin to lngMax at
     * latMin) and returns the longer. A box with equal latitudes returns 0 even if its longitudes
     * differ, because isArea compares only latitudes.
     */
    fun getBiggestAreaSideInMeters(): Double {
        var distance = 0.0
        if (isArea) {
            val distance_lat = distanceBetween(latMin, lngMin, latMax, lngMin)
            val distance_lng = distanceBetween(latMin, lngMin, latMin, lngMax)
            distance = Math.max(distance_lat, distance_lng)
        }
        return distance
    }

    fun getBiggestAreaSideInMiles(): Double = getBiggestAreaSideInMeters() / Geometry.metersPerMile

    fun getBounds(metersWide: Double): LatLngBounds {
        // TODO: Use the Map position so we don't have to assume Earth is a sphere
        val metersPerDegree = MetersPerDegree(latLng)

        // Half the requested width is converted to degrees on each axis, so the box is centered on
        // the waypoint and spans metersWide in both directions.
        val latRadius = metersWide / metersPerDegree.latitude / 2.0
        val lngRadius = metersWide / metersPerDegree.longitude / 2.0
        val builder = LatLngBounds.Builder()
        return builder
                .include(LatLng(lat - latRadius, lng - lngRadius)) // Southwest
                .include(LatLng(lat + latRadius, lng + lngRadius)) // Northeast
                .build()

    }

    // Return a LatLngBounds about mileswide miles across.
    fun getBoundsInMiles(milesWide: Double): LatLngBounds = getBounds(milesWide * Geometry.metersPerMile)

    val areaBounds: LatLngBounds get() {
        return LatLngBounds.Builder()
                .include(LatLng(latMax, lngMax)) // Northeast
                .include(LatLng(latMin, lngMin)) // Southwest
                .build()
    }

    val isTrailhead: Boolean get() = this.type == "trailhead"

    /**
     * Hashes only id, matching equals below, so two waypoints with the same id but different names
     * act as the same key.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Uses an exact class check rather than is, so a subclass instance never equals a
        // Waypoint.
        if (javaClass != other?.javaClass) return false

        other as Waypoint

        if (id != other.id) return false

        return true
    }

    /**
     * AnyVisibility on either side always matches; otherwise the two bitmasks must share a bit.
     * For example, own 1 with requested 2 gives 1 and 2 = 0, so the result is false; own 0 never
     * matches a single-flag request.
     */
    fun matchesVisibility(visibility : Int) : Boolean {
        return when {
            visibility == AnyVisibility -> true
            this.visibility == AnyVisibility -> true
            else -> this.visibility and visibility > 0
        }
    }

    val latLng: LatLng get() = LatLng(lat, lng)

    fun nameAndRegionMatches(other: Waypoint): Boolean = name == other.name && regionname == other.regionname

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the private parcel constructor exactly; the Boolean is
     * written as an Int 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeDouble(lat)
        parcel.writeDouble(lng)
        parcel.writeDouble(elev)
        parcel.writeString(name)
        parcel.writeString(cleanName)
        parcel.writeString(type)
        parcel.writeString(parkingPass)
        parcel.writeString(metaphone)
        parcel.writeInt(visibility)
        parcel.writeLong(regionid)
        parcel.writeDouble(latMin)
        parcel.writeDouble(latMax)
        parcel.writeDouble(lngMin)
        parcel.writeDouble(lngMax)
        parcel.writeString(regionname)
        parcel.writeInt(if(isUserLocation) 1 else 0)
    }

    class WayPointFactory : ModelFactory<Waypoint>() {
        override fun generate(cursor: Cursor): Waypoint {
            return Waypoint(cursor)
        }
    }

    companion object {
        // Generated IDs for custom waypoints count down below the database IDs.
        // See updateNextCustomId().
        var nextCustomId : Long = -1

        const val table = "POINTS"
        const val join = "NATURAL JOIN REGIONS"

        val rawQuery: RawQuery<Waypoint> = RawQuery(WayPointFactory())

        const val VisibleInAnnotations = 1
        const val VisibleInSearch = 2
        const val AnyVisibility = VisibleInAnnotations or VisibleInSearch

        /**
         * Uses min so the counter only moves down. With nextCustomId -1 and an existing lowest id
         * of -5, it becomes -6, which keeps new ids clear of saved ones.
         */
        fun updateNextCustomId(existingCustomWaypoints: List<Waypoint>) {
            nextCustomId = Math.min(nextCustomId, existingCustomWaypoints.getLowestId() - 1)
        }

        /**
         * JvmField exposes CREATOR as a static field, which the Android Parcelable framework looks
         * up by name.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Waypoint> {
            override fun createFromParcel(parcel: Parcel): Waypoint {
                return Waypoint(parcel)
            }

            override fun newArray(size: Int): Array<Waypoint?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads fields in writeToParcel's order; any nonzero final Int restores isUserLocation as
     * true.
     */
    private constructor(parcel: Parcel) : this(
            id = parcel.readLong(),
            lat = parcel.readDouble(),
            lng = parcel.readDouble(),
            elev = parcel.readDouble(),
            name = parcel.readString(),
            cleanName = parcel.readString(),
            type = parcel.readString(),
            parkingPass = parcel.readString(),
            metaphone = parcel.readString(),
            visibility = parcel.readInt(),
            regionid = parcel.readLong(),
            latMin = parcel.readDouble(),
            latMax = parcel.readDouble(),
            lngMin = parcel.readDouble(),
            lngMax = parcel.readDouble(),
            regionname = parcel.readString(),
            isUserLocation = parcel.readInt() != 0
    )
}
