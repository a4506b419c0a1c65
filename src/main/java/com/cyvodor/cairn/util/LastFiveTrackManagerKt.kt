/*
 * Support helpers for LastFiveTrackManager: running an action once after a delay, and comparing
 * trip lists by their sets of ids.
 */
@file:JvmName("LastFiveTrackManagerKt")

package com.cyvodor.cairn.util

import com.cyvodor.cairn.models.TripData
import java.util.Timer
import java.util.TimerTask

/**
 * Each call starts its own daemon Timer thread. The finally block cancels it after the action
 * runs, even if the action throws.
 */
fun doDelayed(delayMS: Long, action: () -> Unit) {
    val timer = Timer("schedule", true)
    timer.schedule(object : TimerTask() {
        override fun run() {
            try {
                action()
            } finally {
                timer.cancel()
            }
        }
    }, delayMS)
}

/**
 * Sorting makes order irrelevant: ids [b, a] and [a, b] both become "a,b".
 */
val List<TripData>.idKey get() = this.map {
    it.tripId
}.sorted().joinToString(separator = ",")

fun List<TripData>.idsEqual(other: List<TripData>) = this.idKey == other.idKey

fun List<TripData>.toIDSet() = this.map { it.tripId }.toSet()
