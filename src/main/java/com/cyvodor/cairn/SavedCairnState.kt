/*
 * Persists the current cairn and its pending notification and delay flags as JSON in app storage,
 * and restores them. Loading tries the current state file first, then an older file that held only
 * the active cairn (wrapped as Active), and otherwise yields an empty NoCairn state.
 */
package com.cyvodor.cairn

import android.content.Context
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.util.fromFile
import com.cyvodor.cairn.util.toFile
import com.google.gson.Gson

data class SavedCairnState(
    var cairn: NotificationCairn? = null,
    var state: CairnState = CairnState.NoCairn,
    var needToNotifyOfCairnEnded: Boolean = false,
    var needToNotifyOfCairnStarted: Boolean = false,
    var needsDelayedCheckIn: Boolean = false,
    var needsDelayedStart: Boolean = false,
) {

    /**
     * Used when reading the older file format; every pending flag stays false.
     */
    constructor(activeCairn: NotificationCairn) : this(activeCairn, CairnState.Active)

    fun save(context: Context) {
        Companion.saveState(this, context)
    }

    companion object {

        private const val OLD_SAVED_ACTIVE_CAIRN_FILE = "activeCairn.json"
        private const val SAVED_CAIRN_STATE_FILE = "cairnState.json"

        fun load(context: Context): SavedCairnState {
            // Any exception while reading is logged and treated as no saved state, so the fallback
            // below runs.
            var saved = try {
                Gson().fromFile<SavedCairnState>(context.applicationContext, SAVED_CAIRN_STATE_FILE)
            } catch (e: Throwable) {
                println("Failed to read active cairn file $SAVED_CAIRN_STATE_FILE: ${e.message}")
                null
            }

            // Fall back to the older file that only stored the active cairn
            if (saved == null) {
                val oldActive = try {
                    Gson().fromFile<NotificationCairn>(context.applicationContext, OLD_SAVED_ACTIVE_CAIRN_FILE)
                } catch (e: Throwable) {
                    println("Failed to read active cairn file $OLD_SAVED_ACTIVE_CAIRN_FILE: ${e.message}")
                    null
                }
                if (oldActive != null) {
                    saved = SavedCairnState(oldActive)
                }
            }

            // Never returns null: with neither file readable, the result is NoCairn with no cairn.
            return saved ?: SavedCairnState()
        }

        fun saveState(state: SavedCairnState, context: Context) {
            // Writes only the current file name; the older file is not touched here.
            Gson().toFile(state, context, SAVED_CAIRN_STATE_FILE)
        }
    }
}
