package com.cyvodor.cairn.models

// represents the total values of a track
data class TrackTotal(
    val time: Double,
    val distance: Double,
    val up: Double,
    val down: Double,
    val highest: Double,
)
