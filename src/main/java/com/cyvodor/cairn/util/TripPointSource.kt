/*
 * Exposes a trip's points as lists of lists, in the app's point type or Mapbox's, plus first and
 * last points that may be null.
 */
package com.cyvodor.cairn.util

import com.cyvodor.cairn.models.CairnPoint
import com.mapbox.geojson.Point

interface TripPointSource {

    fun asCairnPoints(): List<List<CairnPoint>>

    fun asPoints(): List<List<Point>>

    fun getFirstPoint(): Point?

    fun getLastPoint(): Point?

}
