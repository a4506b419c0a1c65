package com.cyvodor.cairn

import com.google.gson.annotations.SerializedName

import java.util.Date

data class User(var givenName: String,
                var surname: String,
                @SerializedName("groupsArray") var groups: List<String>,
                val username: String,
                val email: String,
                var freeUntil: Long = 0)
{
    val isAdmin: Boolean
        get() = groups.contains("Admin")





    /// Returns the number of free trial days remaining. Returns 0 if the user is
    /// due payment.
    fun getFreeTrialDaysRemaining(): Double {
        // A zero or negative freeUntil means no trial, so it never counts as free.
        if (freeUntil <= 0) {
            return 0.0
        }

        val now = Date().time
        if (freeUntil <= now) {
            return 0.0
        }

        // Fractional days: 36 hours left gives 1.5, not rounded.
        return ((freeUntil - now) / msPerDay)
    }

    ///Whether the user is on the free trial
    val isFree: Boolean
        get() {
            return getFreeTrialDaysRemaining() > 0
        }

    companion object {
        /**
         * Milliseconds in one day, 86,400,000, kept as Double so the division above is not integer
         * division.
         */
        val msPerDay: Double = 24 * 60 * 60 * 1000.0
    }




}
