/*
 * Joins a list of legs into one MultiLineString with one line per leg, then wraps it as a
 * single-feature collection.
 */
package com.cyvodor.cairn.models

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.MultiLineString

fun List<LegWithPoints>.asFeatureCollection(): FeatureCollection {
    return FeatureCollection.fromFeature(Feature.fromGeometry(asMultiLineString()))
}

fun List<LegWithPoints>.asMultiLineString(): MultiLineString {
    return MultiLineString.fromLineStrings(map { it.asLineString() })
}
