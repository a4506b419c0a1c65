/*
 * Drives one trip's upload as a chain of asynchronous steps. It loads the trip's legs and
 * flattened points, inserts the trip on the server, then sends points in batches of up to 200
 * until the server's count covers them all. Progress is kept in trip.localTrackState, which each
 * step writes to both the in-memory trip and the database before the next pass. Each step reports
 * through a Boolean done callback, and false stops the chain. go must be the entry point because
 * it loads the data that the later steps read.
 */
package com.cyvodor.cairn.util

import android.content.Context
import com.cyvodor.cairn.CairnApplication
import com.cyvodor.cairn.api2.AddTripPointsRequest
import com.cyvodor.cairn.api2.InsertTripRequest
import com.cyvodor.cairn.api2.LegInfo
import com.cyvodor.cairn.api2.PointSet
import com.cyvodor.cairn.locationutil.MyLog
import com.cyvodor.cairn.locationutil.doAsync
import com.cyvodor.cairn.models.TrackPoints
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripDatabase
import com.cyvodor.cairn.models.TripPoints
import com.cyvodor.cairn.models.TripWithLegs
import com.cyvodor.cairn.api2.withCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

class TrackUploader(val trip : TripData, val cacheLoader: CacheLoader, context: Context) {
    private val cyvoDor : CairnApplication = context.cyvoDor
    private val tripDB = TripDatabase.getInstance(context)

    fun log(str : String) {
        MyLog.i("TrackUploader", str, cyvoDor)
    }

    /**
     * These defaults are replaced by getLegInfo, and go proceeds to the send steps only after that
     * load succeeds.
     */
    private var legInfo : LegInfo = LegInfo(emptyList(), emptyList())
    private var flatPoints : List<List<Double>> = emptyList()

    /**
     * Set only by getLegInfo. moveTripToComplete reads its coordinates, so completion must not run
     * before a successful load.
     */
    private lateinit var withLegs : TripWithLegs

    fun getLegInfo(done: (Boolean) -> Unit) {
        doAsync {
            val lwls = tripDB.tripDataDao().getLocalTracksWithLegById(trip.tripId)

            // No stored trip with legs exists for this id, so this reports false and leaves the
            // fields at their defaults.
            if (lwls == null) {
                done(false)
            } else {
                withLegs = lwls
                legInfo = lwls.legInfo
                flatPoints = lwls.flatPoints
                done(true)
            }
        }
    }

    private fun moveTripToUploadingPoints(pointsUploaded: Int, done: (Boolean) -> Unit) {
        // The state is set on the shared TripData as well as in the database, because
        // continueUploading and TrackUploadManager read the in-memory object rather than the row.
        trip.localTrackState = TripData.LOCAL_UPLOAD_STARTED(pointsUploaded)
        doAsync {
            tripDB.tripDataDao().updateLocalTrackState(trip.tripId, TripData.LOCAL_UPLOAD_STARTED(pointsUploaded))
            done(true)
        }
    }


    internal fun moveTripToNotUploaded(done: (Boolean) -> Unit) {
        trip.localTrackState = TripData.LOCAL_UPLOAD_PENDING
        doAsync {
            tripDB.tripDataDao().updateLocalTrackState(trip.tripId, TripData.LOCAL_UPLOAD_PENDING)
            done(true)
        }
    }

    private fun moveTripToComplete(done: (Boolean) -> Unit) {
        // A null state marks the trip as fully uploaded. The cache then receives a TripPoints
        // built from withLegs.coordinates, stored under the trip id.
        trip.localTrackState = null

        doAsync {
            tripDB.tripDataDao().updateLocalTrackState(trip.tripId, null)

            cacheLoader.setCache(trip.tripId, TripPoints(null, TrackPoints(emptyList(), withLegs.coordinates)))

            done(true)
        }
    }

    private fun uploadTrip(done: (Boolean) -> Unit) {
        sendTripToServer {
            if (it) {
                // A trip with no flattened points goes straight to complete; otherwise point
                // upload starts with a count of 0.
                if (flatPoints.size > 0) {
                    moveTripToUploadingPoints(0, done)
                } else {
                    moveTripToComplete(done)
                }
            } else {
                done(false)
            }
        }
    }


    private fun sendTripToServer(done: (Boolean) -> Unit) {
        // When opThrottler refuses, the step fails without sending a request, which ends the
        // current chain.
        if (!opThrottler.okToOperate()) {
            done(false)
        } else {
            log("sendTripToServer, trip=${trip.displayName}")
            val safeCallback = SafeCallback(done)

            val body = InsertTripRequest(trip)

            // Success needs a successful HTTP response. An error code or a transport failure both
            // report false and leave the trip's state unchanged.
            cyvoDor.api2.service.insertTrip(trip.tripId, body).enqueue(withCallback(
                    {
                        if (it.isSuccessful) {
                            log("sendTripToServer success trip=${trip.displayName}")
                            safeCallback.back(true)
                        } else {

                            println("error inserting trip: response code " + it.code())
                            safeCallback.back(false)
                        }
                    },
                    {
                        println("insert trip failed: " + it.message)
                        safeCallback.back(false)
                    }
            ))
        }
    }

    /**
     * Both send steps share this one throttler, so every request in the chain is checked against
     * the same instance.
     */
    val opThrottler = OperationThrottler(100, 5* 60 * 1000)

    /**
     * Wraps a two-argument callback so that it fires at most once; any later calls to back are
     * ignored.
     */
    internal class SafeCallback2(val callback: (Boolean, Int?) -> Unit) {
        var callbackDone = AtomicBoolean(false)

        fun back(success : Boolean, pointsUploaded : Int?) {
            if (callbackDone.compareAndSet(false, true)) {
                callback(success, pointsUploaded)
            }
        }
    }

    // return success, num-points uploaded so far (server returns on success)
    private fun sendPointsToServer(done : (Boolean, Int?) -> Unit) {
        log("sendPointsToServer, trip=${trip.displayName}")
        if (!opThrottler.okToOperate()) {
            done(false, null)
        } else {
            val callback = SafeCallback2(done)

            val numToUpload = 200
            val pointsSoFar = trip.pointsUploadedSoFar

            // The batch is capped at 200 and at the points remaining. For example, with 450 points
            // and 400 already uploaded, min(200, 50) = 50, so subList(400, 450) is sent. The
            // PointSet also carries the start index and the total size.
            val numToEndAt = min (numToUpload, flatPoints.size - pointsSoFar)
            val tripPoints = PointSet(pointsSoFar, flatPoints.size, flatPoints.subList(pointsSoFar, pointsSoFar + numToEndAt), legInfo)
            val requestBody = AddTripPointsRequest(tripPoints)

            cyvoDor.api2.service.addTripPoints(trip.tripId, requestBody).enqueue(withCallback(
                    {
                        if (it.isSuccessful) {
                            val result = it.body()

                            // A successful response with no body counts as failure and leaves the
                            // state unchanged.
                            if (result == null) {
                                callback.back(false, null)
                            } else {
                                log("sendPointsToServer success, trip=${trip.displayName}")
                                callback.back(true, result.uploaded)
                            }
                        } else {
                            println("error inserting trip: response code " + it.code())
                            // An HTTP error response resets the trip to LOCAL_UPLOAD_PENDING
                            // before failure is reported. A transport failure below leaves the
                            // point progress as it was.
                            moveTripToNotUploaded {
                                callback.back(false, null)
                            }
                        }
                    },
                    {
                        println("insert trip failed: " + it.message)
                        callback.back(false, null)
                    }
            ))
        }
    }

    private fun uploadPoints(done: (Boolean) -> Unit) {
        sendPointsToServer {
            success, pointsUploaded ->
                if (success && pointsUploaded != null) {
                    // The server's count is trusted here. For example, with 450 points, a reply of
                    // 200 records LOCAL_UPLOAD_STARTED(200) and another batch follows, while a
                    // reply of 450 or more completes the trip.
                    if (pointsUploaded >= flatPoints.size) {
                        moveTripToComplete(done)
                    } else {
                        moveTripToUploadingPoints(pointsUploaded, done)
                    }
                } else {
                    done(false)
                }
        }
    }

    private fun continueUploading(done: (Boolean) -> Unit) {
        // Recurses after each successful step, so the next branch is chosen from the state that
        // step just wrote. The chain ends with true only when neither flag is set, and any failed
        // step ends it with false.
        if (trip.uploadPending) {
            // i.e. trip hasn't been uploaded yet
            uploadTrip {
                success ->
                    if (success) {
                        continueUploading(done)
                    } else {
                        done(false)
                    }
            }
        } else if (trip.uploadingPoints) { // upload-started
            uploadPoints {
                success ->
                    if (success) {
                        continueUploading(done)
                    } else {
                        done(false)
                    }
            }
        } else {
            log("continueUploading done ${trip.displayName}")
            done(true)
        }
    }


    fun go(done: (Boolean) -> Unit) {
        // A trip that needs nothing reports true at once without loading data, so the manager can
        // move on to the next trip.
        if (!trip.uploadPending && !trip.uploadingPoints) {
            done(true)
        } else {
            log("start uploading: ${trip.displayName}")
            // Loading must finish before continueUploading, because the send and complete steps
            // read flatPoints, legInfo and withLegs.
            getLegInfo {
                if (!it) {
                    log("go failed to get leg info: ${trip.displayName}")
                    done(false)
                } else {
                    continueUploading(done)
                }
            }
        }
    }
}
