/*
 * Filters incoming location fixes against the last accepted point, stores the survivors in two
 * local databases, and uploads pending cached points in batches. logAll sorts and filters the
 * fixes, saves them, and then starts a send. A send claims unclaimed rows by stamping them with a
 * transaction id, submits them, and then deletes them on success or resets them to 0 on failure.
 * Almost every step runs on a new thread from doAsync, so callbacks arrive on background threads.
 * The transactionId column, the stored most-recent point and the companion's lastDatabaseClear are
 * the state these steps share.
 */
package com.cyvodor.cairn.locationutil

import android.content.Context
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import com.cyvodor.cairn.DebugLogger
import com.cyvodor.cairn.api.ApiHelper
import com.cyvodor.cairn.api.CCCheckInRequest
import com.cyvodor.cairn.api.CairnAPI
import com.cyvodor.cairn.api.SubmitCallCoverageRequest
import com.cyvodor.cairn.api2.withCallback
import com.cyvodor.cairn.util.LocationSettings
import com.cyvodor.cairn.util.NetworkHelper
import com.cyvodor.cairn.util.airplaneModeOn
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.debugFormat
import com.cyvodor.cairn.util.hasCellService
import com.cyvodor.cairn.util.isOnWifi
import com.cyvodor.cairn.util.toUTCForServer
import java.util.Calendar

//Returns a calendar instance corresponding to the specified time in milliseconds UTC.
fun CalendarFromTimeInMillis(time: Long): Calendar {
    // The calendar keeps the device's default time zone; only the instant comes from time.
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = time
    return calendar
}

//Converts this Location object into point data for the server.
fun Location.toPointData() : SubmitCallCoverageRequest.PointData {
    val calendar = CalendarFromTimeInMillis(this.time)

    //Cairn ID not populated here, needed at another level
    val point = SubmitCallCoverageRequest.PointData("", latitude.toString(), longitude.toString(),
        altitude.toString(), accuracy.toString(), "", calendar.toUTCForServer())

    //Add vertical accuracy if it is valid
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.hasVerticalAccuracy()){
        // verticalAccuracyMeters exists only from API 26, so on older devices vertical accuracy
        // stays the empty string set above.
        point.verticalAccuracy = this.verticalAccuracyMeters.toString()
    }

    return point
}

/**
 * Each call starts its own thread, so blocks from separate calls run concurrently in no fixed
 * order, and any callback they invoke runs on that thread.
 */
fun doAsync(f: () -> Unit) { Thread { f.invoke() }.start() }

class LocationLogger(val deviceId: String) {
    /**
     * Compared with each incoming cairn id, so that the API is set up again only when the id
     * changes.
     */
    var previousCairnId = ""
    val api = CairnAPI()
    val TAG = "LocationLogger"

    /**
     * The lock is held only while the thread is being started; the body runs later on that thread,
     * outside the lock.
     */
    fun filterSortedLocations(locations: List<Location>, settings: LocationSettings, context: Context, callback: (List<Location>) -> Unit) {
        synchronized(this) {
            doAsync {
                val db = CachedPointDB.getInstance(context)
                if (db == null) {
                    callback(emptyList())
                    return@doAsync
                }
                val filteredLocations = if (locations.isEmpty()) {
                    locations
                } else {
                    val mostRecent = db.mostRecentPointDao().get()
                    DebugLogger.log("fetched most recent from db: " + mostRecent, context)
                    // With no stored point there is nothing to compare against, so every fix
                    // passes.
                    if (mostRecent == null) {
                        locations
                    } else {
                        var previous: MostRecentPoint? = mostRecent
                        val result = mutableListOf<Location>()
                        // Each accepted fix becomes the new reference. If the stored point is A
                        // and the fixes are B and C, and B passes, then C is tested against B, not
                        // A.
                        for (location in locations) {
                            if (previous != null && previous.shouldLog(location, settings)) {
                                result.add(location)
                                previous = MostRecentPoint(location)
                            }
                        }
                        result
                    }
                }

                // The last accepted fix replaces the stored point; when nothing passes, the old
                // point stays.
                if (!filteredLocations.isEmpty()) {
                    db.mostRecentPointDao().insert(MostRecentPoint(filteredLocations.last()))
                }

                callback(filteredLocations)
            }
        }
    }

    fun filterLocations(locations: List<Location>, settings: LocationSettings, context: Context, callback: (List<Location>) -> Unit) {
        // Sorted by fix time, oldest first, because the filter compares each fix with the one
        // accepted before it.
        val sorted = locations.sortedBy { it.time }
        filterSortedLocations(sorted, settings, context, callback)
    }

    /**
     * Only the locations that pass the filter are saved and sent.
     */
    fun logAll(locations: List<Location>, activeCairnId: String, cairnDestination: String?, settings: LocationSettings, context: Context) {
        if (locations.size > 0) {
            filterLocations(locations, settings, context) { filtered ->
                if (filtered.size > 0) {
                    setupApiServer(activeCairnId, context)
                    saveLocationsToDB(filtered, activeCairnId, cairnDestination, context) {
                        // saveLocationsToDB invokes this callback once from each of its two
                        // threads, so a send is started twice per batch. The first send may run
                        // before the cached rows are inserted, and the second finds only rows
                        // still marked 0.
                        sendPendingLocations(context)
                    }
                }
            }
        }
    }

    fun log(location: Location, activeCairnId: String, cairnDestination: String?, settings: LocationSettings, context: Context) {
        println("tm: log")
        logAll(listOf(location), activeCairnId, cairnDestination, settings, context)
    }

    /**
     * Writes one fix to the cached store only. The callback still runs when the database is
     * unavailable.
     */
    fun saveLocationToDB(location: Location, activeCairnId: String, cairnDestionation: String?, context: Context, callback: () -> Unit) {
        doAsync {
            val db = CachedPointDB.getInstance(context)
            val point = locationToCachedPoint(location, activeCairnId, cairnDestionation, context)
            db?.cachedPointDao()?.insert(point)
            callback()
        }
    }

    /**
     * Debug form of a point: [id<transactionId>:date,latitude,longitude].
     */
    fun debugFormat(point: CachedPoint): String {
        return "[${point.id}<${point.transactionId}>:${CalendarFromTimeInMillis(point.recordedDate).debugFormat},${point.latitude},${point.longitude}]"
    }

    fun debugFormat(points: List<CachedPoint>): String {
        return points.map { debugFormat(it) }.joinToString(", ")
    }

    fun debugFormat2(point: StashedPoint): String {
        return "[${point.id}<${point.transactionId}>:${CalendarFromTimeInMillis(point.recordedDate).debugFormat},${point.latitude},${point.longitude}]"
    }

    fun debugFormat2(points: List<StashedPoint>): String {
        return points.map { debugFormat2(it) }.joinToString(", ")
    }

    /**
     * Two independent threads write the same fixes, one to the stashed store and one to the cached
     * store. Each calls callback after its own insert, so callback runs twice in no fixed order.
     * In this class, uploads never remove stashed rows; only deleteStashedPoints clears them.
     */
    fun saveLocationsToDB(locations: List<Location>, activeCairnId: String, cairnDestionation: String?, context: Context, callback: () -> Unit) {
        println("tm: save locations to db")
        DebugLogger.log("Save locations to DB: ${locations}", context)
        DebugLogger.log("Save locations to second DB: ${locations}", context)
        doAsync {
            val db = StashedPointDB.getInstance(context)
            db?.let {
                // Conversion runs on the background thread, so battery and network are read at
                // save time, not when the fix was taken.
                val pointsData = locations.map { locationToStashedPoint(it, activeCairnId, cairnDestionation, context) }
                DebugLogger.log("insert stashed points: ${debugFormat2(pointsData)}", context)
                // The before and after getAll reads serve only the debug log, and each one reads
                // the whole table.
                DebugLogger.log("insert stashed points: database before insert: ${debugFormat2(it.stashedPointDao().getAll())}", context)
                it.stashedPointDao().insertAll(pointsData)
                DebugLogger.log("insert stashed points: database after insert: ${debugFormat2(it.stashedPointDao().getAll())}", context)
            }
            // This runs even when the database is unavailable, so the caller still moves on to
            // sending.
            callback()
        }
        doAsync {
            val db = CachedPointDB.getInstance(context)
            db?.let {
                val pointsData = locations.map { locationToCachedPoint(it, activeCairnId, cairnDestionation, context) }
                DebugLogger.log("insert points: ${debugFormat(pointsData)}", context)
                DebugLogger.log("insert points: database before insert: ${debugFormat(it.cachedPointDao().getAll())}", context)
                it.cachedPointDao().insertAll(pointsData)
                DebugLogger.log("insert points: database after insert: ${debugFormat(it.cachedPointDao().getAll())}", context)
            }
            callback()
        }
    }

    fun getNetwork(context: Context): String {
        return NetworkHelper.getNetwork(context)
    }

    fun locationToCachedPoint(location: Location, activeCairnId: String, cairnDestionation: String?, context: Context): CachedPoint {
        // Fields not set below keep the blank constructor's null values.
        val cachedPoint = CachedPoint()
        cachedPoint.cairnId = activeCairnId
        cachedPoint.latitude = location.latitude
        cachedPoint.longitude = location.longitude
        cachedPoint.altitude = location.altitude
        cachedPoint.locationName = cairnDestionation

        if (location.hasAccuracy()) {
            cachedPoint.horizontalAccuracy = location.accuracy
        }
        // Without vertical accuracy, 10000 is stored instead.
        if (Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()) {
            cachedPoint.verticalAccuracy = location.verticalAccuracyMeters
        } else {
            cachedPoint.verticalAccuracy = 10000f
        }

        cachedPoint.recordedDate = location.time
        // Age of the fix in milliseconds. For a fix 5 minutes old the battery level is recorded
        // but network data is not, and for a fix 30 seconds old with airplane mode off both are
        // recorded.
        val lastLocationInterval = System.currentTimeMillis() - location.time
        val minute = 60 * 1000
        // The battery level is read now, so it is attached only when the fix is under 20 minutes
        // old.
        if (lastLocationInterval < 20 * minute) {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            cachedPoint.batteryLevelPercent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }
        val airplaneModeOn = context.airplaneModeOn
        if ((lastLocationInterval < minute) && airplaneModeOn == false) {
            cachedPoint.network = getNetwork(context)

            cachedPoint.wifi = if (context.isOnWifi) 1 else 0
            // signalStrength is set only when off wifi, as 1 or 0 for cell service. On wifi it
            // stays null.
            if (cachedPoint.wifi == 0) {
                cachedPoint.signalStrength = if (context.hasCellService) 1 else 0
            }
        }

        return cachedPoint
    }

    /**
     * Follows the same field rules as locationToCachedPoint for the stashed store, so a change to
     * one conversion needs the same change in the other.
     */
    fun locationToStashedPoint(location: Location, activeCairnId: String, cairnDestionation: String?, context: Context): StashedPoint {
        val stashedPoint = StashedPoint()
        stashedPoint.cairnId = activeCairnId
        stashedPoint.latitude = location.latitude
        stashedPoint.longitude = location.longitude
        stashedPoint.altitude = location.altitude
        stashedPoint.locationName = cairnDestionation

        if (location.hasAccuracy()) {
            stashedPoint.horizontalAccuracy = location.accuracy
        }
        if (Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy()) {
            stashedPoint.verticalAccuracy = location.verticalAccuracyMeters
        } else {
            stashedPoint.verticalAccuracy = 10000f
        }

        stashedPoint.recordedDate = location.time
        val lastLocationInterval = System.currentTimeMillis() - location.time
        val minute = 60 * 1000
        if (lastLocationInterval < 20 * minute) {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            stashedPoint.batteryLevelPercent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        }
        val airplaneModeOn = context.airplaneModeOn
        if (lastLocationInterval < minute && airplaneModeOn == false) {
            stashedPoint.network = getNetwork(context)

            stashedPoint.wifi = if (context.isOnWifi) 1 else 0
            if (stashedPoint.wifi == 0) {
                stashedPoint.signalStrength = if (context.hasCellService) 1 else 0
            }
        }

        return stashedPoint
    }

    /**
     * Runs only when the cairn id differs from the last one this instance saw. It then reloads the
     * API base URL and may trigger the one-time clearing of old transactions.
     */
    fun setupApiServer(activeCairnId: String, context: Context) {
        if (previousCairnId != activeCairnId) {
            previousCairnId = activeCairnId

            api.apiBaseUrl = ApiHelper.loadApiBaseUrl(context)
            MyLog.i(TAG, "Location logger api url: ${api.apiBaseUrl}", context)
            clearOldTransactionsIfNeeded(context)
        }
    }

    /**
     * Sends batches of 500 repeatedly, starting the next batch from the previous one's callback.
     * It stops when a batch fails, reporting false, or when a batch finds no points, reporting
     * true.
     */
    fun sendAllPoints(context: Context, callback: ((completed: Boolean) -> Unit)? = null) {
        sendLocations(500, context) { completed, count ->
            if (!completed || count == 0) {
                callback?.invoke(completed)
            } else {
                sendAllPoints(context, callback)
            }
        }
    }

    private fun submitCallCoverage(transactionId: Long, ccCheckInRequest: CCCheckInRequest?, pointsToSend: List<CachedPoint>, context: Context, callback: ((success: Boolean) -> Unit)?) {
        // Every point in the batch is converted and sent under this instance's deviceId.
        val request = SubmitCallCoverageRequest(pointsToSend.map { it.toPointData() }, null, ccCheckInRequest, this.deviceId)
        // enqueue returns at once. The first lambda handles a response and the second a thrown
        // error.
        api.service.submitCallCoverage(request).enqueue(withCallback({ response ->
            clearTransactionId(transactionId, response.isSuccessful, context) {
                if (response.isSuccessful) {
                    val msg = "tm: uploaded ${pointsToSend.size} points"
                    println(msg)
                    MyLog.i(TAG, "Uploaded points: " + debugFormat(pointsToSend), context)

                    // The delayed check-in is reported only when a check-in request went with this
                    // batch and the upload succeeded.
                    if (request.ccCheckInRequest != null) {
                        val app = context.cyvoDor
                        app.onDelayedCheckIn()
                    }
                } else {
                    MyLog.w(TAG, "failed: ${response.code()}, ${response.message()}: " + debugFormat(pointsToSend), context)
                }

                callback?.invoke(response.isSuccessful)
            }
        }, { t ->
            MyLog.e(TAG, "exception: " + t.message + ": " + debugFormat(pointsToSend), context)

            // After a network error the batch is released for retry, and the callback reports
            // failure.
            clearTransactionId(transactionId, false, context) {
                callback?.invoke(false)
            }
        }))
    }

    fun clearTransactionId(transactionId: Long, deleteRecords: Boolean, context: Context, callback: () -> Unit) {
        // With id 0 this returns without invoking callback, so whoever waits on it gets no further
        // call.
        if (transactionId == 0L) {
            return
        }

        doAsync {
            CachedPointDB.getInstance(context)?.let {
                if (deleteRecords) {
                    DebugLogger.log("delete points with transaction id $transactionId. Before delete: " + debugFormat(it.cachedPointDao().getAll()), context)
                    it.cachedPointDao().deleteByTransactionid(transactionId)
                    DebugLogger.log(" - delete points with transaction id $transactionId. After delete: " + debugFormat(it.cachedPointDao().getAll()), context)
                } else {
                    DebugLogger.log("clear points with transaction id $transactionId. Before clear: " + debugFormat(it.cachedPointDao().getAll()), context)
                    it.cachedPointDao().clearTransactionId(transactionId)
                    DebugLogger.log(" - clear points with transaction id $transactionId. After clear: " + debugFormat(it.cachedPointDao().getAll()), context)
                }
            }
            // This runs even when the database is unavailable.
            callback()
        }
    }

    /**
     * Claims up to maxPoints unclaimed rows by stamping them with a new transaction id, and passes
     * that id and the claimed rows to callback.
     */
    fun getPointsToUpload(maxPoints: Int, context: Context, callback: (transactionId: Long, points: List<CachedPoint>) -> Unit) {
        println("tm: get points to upload")
        doAsync {
            val db = CachedPointDB.getInstance(context)
            if (db == null) {
                callback(0, emptyList())
                return@doAsync
            }

            var transactionId = 0L
            var list: List<CachedPoint> = emptyList()

            // Reading the unclaimed rows and stamping them happen inside one database transaction.
            db.beginTransaction()
            DebugLogger.log("get points to upload before fetching: " + debugFormat(db.cachedPointDao().getAll()), context)
            try {
                val points = db.cachedPointDao().getByTransactionId(0, maxPoints)
                if (points.size > 0) {
                    val ids = points.filter { it.id != null }.map { it.id!! }
                    // The current time in milliseconds serves as the batch id, so it is never 0.
                    val newTransactionId = System.currentTimeMillis()
                    transactionId = newTransactionId
                    db.cachedPointDao().setTransactionId(newTransactionId, ids)

                    // The rows are read again by the new id, so the list holds exactly the rows
                    // stamped in this call.
                    list = db.cachedPointDao().getByTransactionId(newTransactionId, maxPoints)
                    DebugLogger.log("get points to upload after adding transaction id: " + debugFormat(db.cachedPointDao().getAll()), context)
                    DebugLogger.log("get points to upload returning: " + debugFormat(list), context)

                    // If the second read finds nothing, id 0 is reported so that no clear runs for
                    // this batch.
                    if (list.size == 0) {
                        transactionId = 0L
                    }
                    // Marked successful only when rows were found; otherwise endTransaction rolls
                    // back, and nothing had changed anyway.
                    db.setTransactionSuccessful()
                }
            } finally {
                // The callback is always invoked, even when the transaction fails
                db.endTransaction()
                // The callback runs inside finally, so after an error it gets 0 and an empty list,
                // or whatever was assigned before the error.
                callback(transactionId, list)
            }
        }
    }

    fun sendLocations(maxToSend: Int, context: Context, callback: ((completed: Boolean, count: Int) -> Unit)? = null) {
        println("tm: send locations")

        // This catch covers only errors raised while starting the work; errors inside the doAsync
        // thread are not caught here.
        try {
            getPointsToUpload(maxToSend, context) { transactionId, pointsToSend ->
                if (pointsToSend.size > 0) {
                    val msg = "tm: points to send! ${pointsToSend.size} points"
                    println(msg)
                    MyLog.i(TAG, "Upload points: " + debugFormat(pointsToSend), context)

                    val activeCairn = context.cyvoDor.activeCairn
                    // While a delayed check-in is pending for an active cairn, the stored
                    // most-recent point is sent with the batch as a check-in.
                    if (context.cyvoDor.needsDelayedCheckIn && activeCairn != null) {
                        getMostRecentPoint(context) { mostRecentPoint ->
                            val ccCheckInRequest: CCCheckInRequest?
                            if (mostRecentPoint != null) {
                                ccCheckInRequest = CCCheckInRequest(activeCairn.cairnID,
                                    mostRecentPoint.latitude, mostRecentPoint.longitude)
                            } else {
                                // With no stored point, the batch goes out without a check-in.
                                ccCheckInRequest = null
                            }

                            submitCallCoverage(transactionId, ccCheckInRequest, pointsToSend, context) { success -> callback?.invoke(success, pointsToSend.size) }
                        }
                    } else {
                        submitCallCoverage(transactionId, null, pointsToSend, context) { success -> callback?.invoke(success, pointsToSend.size) }
                    }
                } else {
                    // Nothing to send counts as completed with a count of 0, which ends the
                    // sendAllPoints loop.
                    callback?.invoke(true, pointsToSend.size)
                }
            }
        } catch (e: Exception) {
            // Log it and drop it
            MyLog.e(TAG, "Error fetching points: " + e, context)
        }
    }

    fun clearOldTransactionsIfNeeded(context: Context) {
        // lastDatabaseClear lives in the companion and is shared by all instances, so this
        // clearing runs at most once per process.
        if (lastDatabaseClear == 0L) {
            lastDatabaseClear = System.currentTimeMillis()
            // The age limit is 10 minutes, that is 600000 milliseconds.
            clearOldTransactions(10 * 60 * 1000, context)
        }
    }

    fun clearOldTransactions(maxAgeMillis: Long, context: Context) {
        doAsync {
            CachedPointDB.getInstance(context)?.let {
                DebugLogger.log("clear old transactions, before clearing: " + debugFormat(it.cachedPointDao().getAll()), context)
                // The cutoff is the current time minus maxAgeMillis, and the DAO compares it with
                // row ids.
                it.cachedPointDao().clearOldTransactions(System.currentTimeMillis() - maxAgeMillis)
                DebugLogger.log("clear old transactions, after clearing: " + debugFormat(it.cachedPointDao().getAll()), context)
            }
        }
    }

    fun deleteStashedPoints(context: Context) {
        doAsync {
            // Empties the whole stashed store, whatever the rows hold.
            StashedPointDB.getInstance(context)?.stashedPointDao()?.deleteAll()
        }
    }

    fun getMostRecentPoint(context: Context, callback: (MostRecentPoint?) -> Unit) {
        doAsync {
            val db = CachedPointDB.getInstance(context)
            if (db == null) {
                callback(null)
            } else {
                // The callback runs on the background thread and gets null when the database or
                // the stored point is missing.
                callback(db.mostRecentPointDao().get())
            }
        }
    }

    fun clearPendingPointsDB(context: Context, callback: () -> Unit) {
        doAsync {
            // Deletes every cached row, claimed or not, so a batch in flight has nothing left to
            // delete or reset afterwards.
            CachedPointDB.getInstance(context)?.cachedPointDao()?.deleteAll()
            callback()
        }
    }

    fun sendPendingLocations(context: Context) {

        // Sends one batch of at most 5 points with no callback, and does not loop the way
        // sendAllPoints does.
        sendLocations(5, context)
    }

    companion object {
        /**
         * 0 means the old transactions have not been cleared yet in this process.
         */
        var lastDatabaseClear: Long = 0L
    }
}
