/*
 * Holds the draft of a check-in notification: destination, contacts, message, and a check-in time
 * stored as epoch milliseconds with a Calendar view over it. The no-argument constructor sets the
 * check-in to the current time. The primary constructor defaults it to 0, which isComplete
 * rejects. cairnID also feeds the short locate URL.
 */
package com.cyvodor.cairn.models

import android.content.Context
import com.cyvodor.cairn.api.ApiHelper
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.util.UUID2
import java.util.Calendar

data class NotificationCairn (

    var destination: Waypoint? = null,
    var safetyContacts: List<SafetyContact> = listOf(),
    var checkInDateMs: Long = 0L,
    var checkInDateText: String = "",
    var message: String = "",
    var overdueOnly: Boolean = false,
    var cairnID: String = UUID2.randomLongUUID()

) {
    // check-in date defaults to now
    constructor() : this(null, listOf(), Calendar.getInstance().timeInMillis, "")

    /**
     * Each get builds a fresh Calendar, so changes to it take effect only when it is assigned
     * back.
     */
    var checkInDate: Calendar
        get() {
            val c = Calendar.getInstance()
            c.timeInMillis = checkInDateMs
            return c
        }
        set(value) {
            checkInDateMs = value.timeInMillis
        }

    val isOverdue: Boolean get() {
        // Also true for the default value of 0.
        return checkInDateMs <= System.currentTimeMillis()
    }

    companion object {
        fun getLocateUrlFor(cairnID: String, context: Context): String {
            val apiUrl = ApiHelper.getApiServer(context).locateHost
            // cairnID must have at least 8 characters, or substring throws
            // StringIndexOutOfBoundsException.
            val demoCode = cairnID.substring(0, 8)
            return "http://$apiUrl/?c=$demoCode"
        }
    }

    fun getLocateUrl(context: Context): String {
        return getLocateUrlFor(cairnID, context)
    }

    fun resetCairnID() {
        cairnID = UUID2.randomLongUUID()
    }

    /**
     * Checks the id, the check-in time and the destination in that order, printing the first one
     * that is missing. The message, contacts and overdueOnly are not checked.
     */
    val isComplete: Boolean get() {

        if (cairnID.isBlank()) {
            println("cairnID is blank")
            return false
        }

        if (checkInDateMs == 0L) {
            println("check in date is blank")
            return false
        }

        if (destination == null) {
            println("destination is blank")
            return false
        }

        return true
    }
}
