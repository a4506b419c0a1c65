package com.cyvodor.cairn.api2

/** Server response to a [ServerNoteRequest]; contains the list of requested actions. */
data class ServerNoteResponse(
    val commands: List<Any>
)
