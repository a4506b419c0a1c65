/*
 * Keeps the single cairn being set up before a trip starts and saves it as JSON in a file in app
 * storage. Calling loadFromDisk restores it after a restart. Calling clear resets it and writes
 * the result straight back to the file.
 */
package com.cyvodor.cairn.models

import android.content.Context
import com.cyvodor.cairn.DebugLogger
import com.cyvodor.cairn.util.fromFile
import com.cyvodor.cairn.util.toFile
import com.google.gson.Gson

object PreStartCairnManager {

    var preStartCairn: NotificationCairn = NotificationCairn()

    val PENDING_CAIRN_FILENAME = "pendingCairn.json"

    /**
     * By default the safety contacts and overdue setting carry over into the fresh cairn; passing
     * true drops them as well.
     */
    fun clear(clearSafetyContacts: Boolean = false, context: Context) {
        // These are read before the cairn is replaced, because the old object is discarded.
        val safetyContacts = preStartCairn.safetyContacts
        val overdue = preStartCairn.overdueOnly
        preStartCairn = NotificationCairn()

        if (!clearSafetyContacts) {
            preStartCairn.safetyContacts = safetyContacts
            preStartCairn.overdueOnly = overdue
        }
        saveToDisk(context)
    }

    fun loadFromDisk(context: Context) {
        val gson = Gson()
        // A missing or unreadable file yields a fresh cairn
        preStartCairn = gson.fromFile<NotificationCairn>(context, PENDING_CAIRN_FILENAME) ?: NotificationCairn()

        DebugLogger.logWithCairnIds("loaded pending cairn from disk", context)
    }

    fun saveToDisk(context: Context) {
        val gson = Gson()
        gson.toFile(preStartCairn, context, PENDING_CAIRN_FILENAME)

        DebugLogger.logWithCairnIds("saved pending cairn to disk", context)
    }
}
