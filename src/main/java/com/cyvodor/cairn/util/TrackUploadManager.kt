/*
 * Uploads queued trips one after another by handing each to a TrackUploader and starting the next
 * upload from that uploader's completion callback. An AtomicBoolean guard lets only one upload
 * chain run at a time; a call made while a chain is running ends at once without uploading.
 * TrackUploader changes the same TripData objects held in the list, so each rescan sees their
 * updated state.
 */
package com.cyvodor.cairn.util

import android.content.Context
import com.cyvodor.cairn.CairnApplication
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripDatabase
import java.util.concurrent.atomic.AtomicBoolean

class TrackUploadManager (val cacheLoader : CacheLoader, context: Context) {
    /**
     * Set while a TrackUploader is running. compareAndSet in doNextUpload claims it, and every
     * exit path clears it before calling done.
     */
    private val uploading = AtomicBoolean(false)

    private val cyvoDor : CairnApplication = context.cyvoDor

    private val tripDB = TripDatabase.getInstance(context)

    private fun log(str : String) {
        MyLog.i("TrackUploadManager", str, cyvoDor)
    }

    private fun getNextTripToUpload(allTrips : List<TripData>) : TripData? {
        // iterate in reverse order, picking the last trip that still needs uploading

        for (t in allTrips.asReversed()) {
            // The list is scanned from its end, so when several trips qualify, the last one in
            // list order is uploaded first.
            if (t.uploadPending || t.uploadingPoints)
                return t
        }

        return null
    }


    // done -> true -> you should call again (back-to-back uploads)
    private fun doNextUpload(allTrips : List<TripData>, context: Context, done: (Boolean) -> Unit) {
        // If another chain already holds the flag, control falls through to done(false), so this
        // caller's chain ends instead of waiting.
        if (uploading.compareAndSet(false, true)) {
            val trip = getNextTripToUpload(allTrips)
            log("doNextUpload: ${trip?.displayName}")

            if (trip == null) {
                uploading.set(false)
                done(false)
            } else {
                val trackUploader = TrackUploader(trip, cacheLoader, context)
                // True means this trip finished, so the caller should scan again for the next
                // trip; false stops the chain.
                trackUploader.go {
                    uploading.set(false)
                    done(it)
                }
            }
        } else {
            done(false)
        }
    }

    fun upload(allTrips: List<TripData>, context: Context) {
        log("upload")
        doNextUpload(allTrips, context) {
            // true means try again
            if (it) {
                // Recursion happens only through this callback. It stops when no trip needs
                // uploading, when an upload fails, or when another chain is running.
                upload(allTrips, context)
            }
        }
    }
}
