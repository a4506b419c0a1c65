/*
 * Maps the string stored for a trip's type to an enum value.
 */
package com.cyvodor.cairn

enum class TripType(val value: String) {
    Track("track"),
    SafetyNotification("cairn");

    companion object {
        /**
         * Scans the values in order; for example "cairn" gives SafetyNotification, and an unknown
         * string gives null.
         */
        fun from(value: String): TripType? {
            for (tt in values()) {
                if (tt.value == value) {
                    return tt
                }
            }
            return null
        }
    }
}
