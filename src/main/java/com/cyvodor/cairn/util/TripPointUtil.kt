/*
 * Turns a trip point source into Mapbox GeoJSON features. For a track, each inner point list
 * becomes one line feature. Otherwise, each vertex of the first list becomes a point feature,
 * followed by that list drawn as a line. The collection helpers wrap these features, or the
 * source's first or last point, in a FeatureCollection, and give an empty collection when there is
 * nothing to draw.
 */
package com.cyvodor.cairn.util

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString

class TripPointUtil {

    companion object {
    
        fun getFeatures(source: TripPointSource, isTrack: Boolean): List<Feature> {

            val points = source.asPoints()
            // An empty source returns no features, so the points[0] index below is never reached
            // on an empty list.
            if (points.isEmpty()) return listOf()

            if (isTrack) {
                return points.map { Feature.fromGeometry(LineString.fromLngLats(it)) }
            }

            val featureList = mutableListOf<Feature>()

            // One point feature per vertex of the first segment, followed by the segment itself as a line.
            val newItem = points[0]

            newItem.map { Feature.fromGeometry(it) }.let { featureList.addAll(it) }
            newItem.let { Feature.fromGeometry(LineString.fromLngLats(it)) }.let { featureList.add(it) }

            return featureList
        }

        fun getFeatureCollection(source: TripPointSource, isTrack: Boolean): FeatureCollection {
            return FeatureCollection.fromFeatures(getFeatures(source, isTrack))
        }

        fun getFirstPointFeatureCollection(source: TripPointSource): FeatureCollection {
            return source.getFirstPoint()
                ?.let { it.asFeatureCollection() }
                ?: FeatureCollection.fromFeatures(listOf())
        }
        fun getLastPointFeatureCollection(source: TripPointSource): FeatureCollection {
            return source.getLastPoint()
                ?.let { it.asFeatureCollection() }
                ?: FeatureCollection.fromFeatures(listOf())
        }
    }
}
