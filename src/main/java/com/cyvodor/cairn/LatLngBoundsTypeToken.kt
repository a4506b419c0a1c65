/*
 * Captures the LatLngBounds type for Gson to serialize and parse.
 */
package com.cyvodor.cairn

import com.google.gson.reflect.TypeToken
import com.mapbox.mapboxsdk.geometry.LatLngBounds

class LatLngBoundsTypeToken : TypeToken<LatLngBounds>()
