/*
 * Holds an edited trip name and activity type as two read-only values.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.util.TrackActivityType

class TripEdits(val name: String, val activitType: TrackActivityType) {
}
