/*
 * Accumulates the length, climb, descent, peak elevation and travel time for a stretch of trail,
 * along with a bounds builder for the points it covers. Single steps come in through addStep, and
 * whole stretches merge through add. The getters then derive hours, miles and foot-scaled values
 * from the raw totals.
 */
package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.util.Geometry
import com.cyvodor.cairn.util.LatLngBuilder
import com.cyvodor.cairn.util.TravelTimeEstimator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import timber.log.Timber

class TrailStats {
    var distance = 0.0
    var highestPoint = 0
    /**
     * Time to walk the same steps in the opposite direction; addStep computes it with the two
     * elevations swapped.
     */
    var timeBack = 0.0
    var time = 0.0
    private var _elevationGain = 0.0
    private var _elevationLoss = 0.0
    var boundsBuilder = LatLngBuilder()

    val bounds: LatLngBounds
        get() {
            // If building fails, the error is recorded and the whole-world bounds are returned, so
            // callers always get a non-null value.
            var bounds: LatLngBounds? = null
            try {
                bounds = boundsBuilder.build()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Timber.e(e, "Error getting bounds")
                bounds = LatLngBounds.world()
            }
            return bounds!!
        }
    /**
     * Fractional climb and descent are kept in the private doubles and truncated only when read.
     */
    val elevationGain: Int
        get() = _elevationGain.toInt()
    val elevationLoss: Int
        get() = _elevationLoss.toInt()

    val hours: Double
        get() = time / 3600.0

    val miles: Double
        get() = distance / Geometry.metersPerMile

    val elevationLossFt: Int
        get() = (_elevationLoss * 3.28084).toInt()

    val elevationGainFt: Int
        get() = (_elevationGain * 3.28084).toInt()

    val highestPointFt: Int
        get() = (highestPoint * 3.28084).toInt()

    override fun toString(): String {
        return "TrailStats{" +
                "gain ft:" + elevationGainFt +
                ", loss ft:" + elevationLossFt +
                ", miles:" + miles +
                ", hours:" + hours +
                ", time:" + time +
                '}'.toString()
    }

    fun includeInBounds(latLng: LatLng) {
        boundsBuilder.include(latLng)
    }

    /**
     * Distance, climb, descent and both times are summed, while the highest point takes the larger
     * of the two.
     */
    fun add(other: TrailStats) {
        distance += other.distance
        highestPoint = Math.max(highestPoint, other.highestPoint)
        _elevationGain += other._elevationGain
        _elevationLoss += other._elevationLoss
        time += other.time
        timeBack += other.timeBack
        boundsBuilder.include(other.bounds)
    }

    fun addStep(fromPoint: XYPoint, fromElev: Int, toPoint: XYPoint, toElev: Int, travelTimeEstimator: TravelTimeEstimator) {
        val dist = fromPoint.distanceTo(toPoint)
        distance += dist
        // Example: fromElev 100 and toElev 90 give gain -10, so the loss grows by 10; a flat step
        // adds to neither.
        val gain = toElev - fromElev
        if (gain > 0) {
            this._elevationGain += gain
        } else {
            this._elevationLoss -= gain
        }
        highestPoint = maxv(highestPoint, fromElev.toInt(), toElev.toInt())

        // Both estimates use the same distance, and only the order of the elevations differs.
        time += travelTimeEstimator.timeToTravel(dist, fromElev.toDouble(), toElev.toDouble())
        timeBack += travelTimeEstimator.timeToTravel(dist, toElev.toDouble(), fromElev.toDouble())
    }
}
