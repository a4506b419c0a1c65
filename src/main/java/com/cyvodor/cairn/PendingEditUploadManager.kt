/*
 * Queues trip edits in the local database and uploads every stored edit in one request, deleting
 * the ones the server returns. applyPendingEdit stores an edit off the calling thread and then
 * triggers an upload. The uploading flag allows at most one upload at a time. It is reset on every
 * outcome (success, HTTP error, failure or empty queue), so later calls can start again.
 */
package com.cyvodor.cairn

import android.content.Context
import com.cyvodor.cairn.locationutil.doAsync
import com.cyvodor.cairn.models.PendingTripEdit
import com.cyvodor.cairn.models.TripDatabase
import com.cyvodor.cairn.api2.PendingTripEditRequest
import com.cyvodor.cairn.api2.withCallback
import com.cyvodor.cairn.util.cyvoDor
import retrofit2.Response
import java.util.concurrent.atomic.AtomicBoolean

class PendingEditUploadManager(context: Context) {
    internal val cyvoDor = context.cyvoDor
    internal val tripDB = TripDatabase.getInstance(context)
    /**
     * True while an upload runs; set by compareAndSet and reset in each completion path.
     */
    internal val uploading = AtomicBoolean(false)

    fun applyPendingEdit(pending: PendingTripEdit) {
        doAsync {
            tripDB.pendingTripEditDao().insert(pending)
            sendPendingEditsToServer()
        }
    }

    fun sendPendingEditsToServer(callback: ((Boolean) -> Unit)? = null) {
        // If an upload is already running, the call returns at once and this callback is never
        // invoked.
        if (uploading.compareAndSet(false, true)) {
            doAsync {
                // cleared once invoked so the callback runs at most once
                var callbackToUse = callback
                val pendingEdits = tripDB.pendingTripEditDao().getAll()
                if (pendingEdits.size > 0) {

                    val call = cyvoDor.api2.service.updateTrips(PendingTripEditRequest(pendingEdits))
                    call.enqueue(withCallback({ r: Response<List<Long>> ->
                        uploading.set(false)
                        if (r.isSuccessful) {
                            // Only the ids in the response body are deleted, in another background
                            // task. Edits missing from the list stay queued for the next upload,
                            // and a null body deletes nothing yet still reports true.
                            r.body()?.let { ids ->
                                doAsync {
                                    tripDB.pendingTripEditDao().deleteById(ids)
                                }
                            }
                            callbackToUse?.let { callbackToUse = null; it(true) }
                        } else {
                            // A non-success code deletes nothing, so all edits remain for the next
                            // call.
                            println("error applying edits: response code ${r.code()}")
                            callbackToUse?.let { callbackToUse = null; it(false) }
                        }
                    }, { r ->
                        uploading.set(false)
                        println("apply edits failed: ${r.message}")
                        callbackToUse?.let { callbackToUse = null; it(false) }
                    }))
                }
                else {
                    uploading.set(false)
                    // An empty queue counts as success.
                    callbackToUse?.let { callbackToUse = null; it(true) }
                }
            }
        }
    }
}
