/*
 * Runs an action on trips one at a time, printing each first.
 */
package com.cyvodor.cairn.models

fun debugLogBefore(header: String, trips: List<TripData>, action: (List<TripData>) -> Unit) {
    for (trip in trips) {
        println("${header} ${trip.tripName} ${trip.tripId}")
        action(listOf(trip))
    }
}
