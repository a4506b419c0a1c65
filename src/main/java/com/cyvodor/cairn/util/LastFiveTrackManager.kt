/*
 * Keeps map features for the first five track trips of a trip list and reports changes to a
 * delegate. onTripsUpdated and onLogOut replace the set of tracks and drop features of trips that
 * fell out. onGotTripPoints stores newly arrived points and batches the notifications. The
 * featureCollection getter builds the combined collection lazily and caches it until the next
 * change clears the cache.
 */
package com.cyvodor.cairn.util

import com.cyvodor.cairn.TripPointChangeListener
import com.cyvodor.cairn.models.TripData
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import java.util.concurrent.atomic.AtomicBoolean

class LastFiveTrackManager(val fetcher: TripPointFetcher): TripPointChangeListener {
    var changeDelegate: LastFiveTrackChangeDelegate? = null

    private var lastFiveTrackIds: Set<String> = setOf()
    private var lastFiveTracks: List<TripData> = listOf()

    // trip ID => features for that trip
    private val idToFeaturesMap: MutableMap<String, List<Feature>> = mutableMapOf()

    private var _featureCollection: FeatureCollection? = null

    val featureCollectionDirty: Boolean
        get() = _featureCollection == null

    /**
     * Tracks with no cached features are fetched synchronously through fetcher while the
     * collection is built.
     */
    val featureCollection: FeatureCollection
        get() {
            _featureCollection?.apply {
                return this
            }
            return lastFiveTracks.flatMap {
                getFeaturesFor(it)
            }.let {
                FeatureCollection.fromFeatures(it)
            }.also {
                _featureCollection = it
            }
        }

    /**
     * The cache is cleared first, so the delegate's read of featureCollection rebuilds it from the
     * current map.
     */
    private fun onFeaturesChanged() {
        _featureCollection = null
        changeDelegate?.apply {
            onLastFiveFeatureChange(featureCollection)
        }
    }

    /**
     * Only the caller that flips this from false to true schedules a refresh. Point updates
     * arriving within the 50 ms window then share one notification.
     */
    var changePending = AtomicBoolean(false)

    fun onTripsUpdated(allTrips: List<TripData>) {
        val latestFive = getLastFive(allTrips)
        // The comparison uses sorted ids, so a reordering of the same five tracks does not
        // reinstall them.
        if (!lastFiveTracks.idsEqual(latestFive)) {
            installNewTracks(latestFive)
        }
    }

    // Send an empty list of trips so we clear out all data
    fun onLogOut() {
        installNewTracks(emptyList())
    }

    /**
     * Points for trips outside the current five are ignored.
     */
    override fun onGotTripPoints(tripId: String, points: TripPointSource) {
        if (lastFiveTrackIds.contains(tripId)) {
            // got new data for a track from last five
            idToFeaturesMap[tripId] = toFeatures(points)
            if (changePending.compareAndSet(false, true)) {
                doDelayed(50) {
                    changePending.set(false)
                    onFeaturesChanged()
                }
            }
        }
    }

    /**
     * Features of trips that stay in the set are kept, so they are not fetched again.
     */
    private fun installNewTracks(newTracks: List<TripData>) {
        val newIdSet = newTracks.toIDSet()
        val removed = lastFiveTrackIds.subtract(newIdSet)
        lastFiveTracks = newTracks
        lastFiveTrackIds = newIdSet
        removed.forEach {
            idToFeaturesMap.remove(it)
        }
        onFeaturesChanged()
    }

    // The first five tracks in the given order
    fun getLastFive(allTrips: List<TripData>): List<TripData> {
        var tracksFound = 0
        // The predicate counts tracks as it goes, keeping the first five in list order and
        // dropping every non-track.
        return allTrips.filter {
            if (!it.isTrack) {
                false
            } else {
                tracksFound++
                tracksFound <= 5
            }
        }
    }

    private fun toFeatures(source: TripPointSource): List<Feature> {
        return TripPointUtil.getFeatures(source, true)
    }

    private fun getFeaturesFor(track: TripData): List<Feature> {
        val alreadyFetched = if (idToFeaturesMap.containsKey(track.tripId)) {
            idToFeaturesMap[track.tripId]
        } else null
        return alreadyFetched ?: let {
            val points = fetcher.getTripPoints(track)
            val features = toFeatures(points)
            idToFeaturesMap[track.tripId] = features
            features
        }
    }
}
