/*
 * Wraps UUID.randomUUID, a random version 4 UUID, returned as its hyphenated string.
 */
package com.cyvodor.cairn.util

import java.util.UUID

/**
 * Ids for trips and cairns in the full 36-character UUID form.
 */
object UUID2 {
    fun randomLongUUID(): String {
        return UUID.randomUUID().toString()
    }
}
