/*
 * Runs the life cycle of one cairn at a time, through the states NoCairn, PendingStart,
 * AwaitingStartResponse, Active and PendingEnd, and keeps that state in SavedCairnState so it
 * survives a restart. Every change goes through onStateChanged, which saves the state, mirrors the
 * active cairn into AppPreferences and then tells the delegate. Start and check-in are Retrofit
 * calls. When a call cannot be made or does not succeed, the needsDelayedStart and
 * needsDelayedCheckIn flags are set, and attemptPendingCairnUpdate retries at most once a minute
 * once there is cell service. A start that was cancelled queues its ID in a JSON file, and the
 * queue is drained one deactivation call at a time. Results go to the one-shot end handler first,
 * then to the delegate, and otherwise to a system notification.
 */
package com.cyvodor.cairn

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.cyvodor.cairn.api2.withCallback
import com.cyvodor.cairn.api2.CheckInCairnRequest
import com.cyvodor.cairn.api2.StartCairnRequest
import com.cyvodor.cairn.locationutil.AppPreferences
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.util.CairnNotificationManager
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.hasCellService
import com.cyvodor.cairn.util.toFile
import com.cyvodor.cairn.util.uniqueAddToHead
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.phrase.Phrase

import retrofit2.Call

/**
 * deviceId is sent with every start and check-in request; the persisted state is loaded from disk
 * before any delegate is attached.
 */
class CairnStateManagerImpl(context: Context,
                            val deviceId: String) : CairnStateManager {
    /**
     * This is a safety measure to make sure we don't leave cairns hanging
     * which should have been cancelled.
     * We queue up cairn IDs to cancel, try to deactivate them, and remove them from the list on success.
     */
    var cairnsToCancel: List<String>? = null
    /**
     * Holds the deactivation request in flight, so startCairn can cancel it before starting a new
     * cairn; both of its callbacks set it back to null.
     */
    private var deactivateCairnCall: Call<Void>? = null
    /**
     * The resend of a check-in left in PendingEnd happens only on the first setDelegate call for
     * this instance.
     */
    private var firstTimeSettingDelegate = true
    /**
     * The cairn ID last written to preferences; onStateChanged compares against it so the
     * preference keys are rewritten only when the ID changes.
     */
    private var _prevCairnId: String? = null
    private var delegate: CairnStateChangeDelegate? = null
    /**
     * Both gaps are one minute; for example, if the last attempt was at 1,000,000 ms, the next one
     * is allowed only after 1,060,000 ms.
     */
    private val MILLIS_BETWEEN_CHECKIN_ATTEMPTS = 60000L
    private val MILLIS_BETWEEN_START_ATTEMPTS = 60000L
    /**
     * A value of zero lets the first retry pass the gap check at once; startCairn and
     * startPendingCairn reset the check-in timer to zero.
     */
    private var lastTimeWeTriedToCheckIn = 0.toLong()
    private var lastTimeWeTriedToStartCairn = 0.toLong()
    private val internalState: SavedCairnState
    /**
     * The current start and end calls are kept so their callbacks can tell whether they were
     * replaced by a newer call.
     */
    private var startCairnCall: Call<Void>? = null
    private var endCairnCall: Call<Void>? = null
    /**
     * Begins with no callback, so handleResponse returns false until endCairn installs one; each
     * endCairn call replaces it.
     */
    var endCairnResponseHandler = EndCairnResponseHandlerManagerImpl(null)
    /**
     * One ID is shared by fireNotification and cancelEndTripNotification, so a new trip alert
     * replaces the old one and ending a trip clears it.
     */
    private val notificationId = 9000
    private val CAIRNS_TO_CANCEL_FILE = "cairnsToCancel.json"

    override val state: CairnState get() {
        return internalState.state
    }

    override val activeCairn: NotificationCairn? get() {
        return internalState.cairn
    }

    init {
        internalState = SavedCairnState.load(context)
    }

    /**
     * Reconciles the stored state when a delegate attaches. A start still awaiting a response
     * cannot have its call alive any more, so it is cancelled and its ID queued; otherwise the
     * deactivation queue is drained. After that, any notification the previous delegate never
     * accepted is offered again.
     */
    override fun setDelegate(theDelegate: CairnStateChangeDelegate, context: Context) {
        delegate = theDelegate
        if (internalState.state === CairnState.AwaitingStartResponse) {
            cancelCairnStart(context)
        } else {
            handleCairnDeactivation(context)
        }
        if (internalState.needToNotifyOfCairnEnded) {
            tryToNotifyOfCairnEnded(context)
        }
        if (internalState.needToNotifyOfCairnStarted) {
            tryToNotifyOfCairnStarted(context)
        }
        if (firstTimeSettingDelegate) {
            firstTimeSettingDelegate = false
            // Resends the check-in as delayed, but only on the first attach and only when a
            // request can be made.
            if (internalState.state === CairnState.PendingEnd && context.hasCellService) {
                actuallyEndCairn(context, true)
            }
        }
    }

    /**
     * Only the delegate currently set can be removed, so a late removal by an older delegate does
     * not detach a newer one.
     */
    override fun removeDelegate(theDelegate: CairnStateChangeDelegate) {
        if (delegate == theDelegate) {
            delegate = null
        }
    }

    /**
     * Called when connectivity returns; it does nothing when there is no cairn.
     */
    override fun onGotCellService(context: Context) {
        val cairn = internalState.cairn
        cairn?.let {
            attemptPendingCairnUpdate(cairn, context)
        }
    }

    /**
     * The pending end goes to the end handler first and then to the delegate's
     * onDelayedEndCairnSuccess. Only when one of them accepts is the cairn cleared; on false the
     * flag stays set, so setDelegate can retry later.
     */
    private fun tryToNotifyOfCairnEnded(context: Context): Boolean {
        if (internalState.needToNotifyOfCairnEnded && internalState.cairn != null) {
            // try to report it to the endCairnResponseHandler
            if (!endCairnResponseHandler.handleResponse(true, null)) {
                // try to report it to the delegate
                val delegate = delegate
                // Comparing with true counts a missing delegate as not handled.
                if (delegate?.onDelayedEndCairnSuccess() != true) {
                    return false
                }
            }
            onNotifiedOfCairnEnded(context)
            return true
        }
        return false
    }

    /**
     * Mirrors tryToNotifyOfCairnEnded, but only the delegate can accept a started notice.
     */
    private fun tryToNotifyOfCairnStarted(context: Context): Boolean {
        if (internalState.needToNotifyOfCairnStarted && internalState.cairn != null) {
            // try to report it to the delegate
            val delegate = delegate
            if (delegate != null && delegate.onPendingStartCairnSuccess()) {
                onNotifiedOfCairnStarted(context)
                return true
            }
        }
        return false
    }

    /**
     * Saves first, then updates the preference keys only on an ID change, and tells the delegate
     * last.
     */
    private fun onStateChanged(context: Context) {
        internalState.save(context)
        if (_prevCairnId != internalState.cairn?.cairnID) {
            val cairn = internalState.cairn
            // save the active cairn id
            val preferences = AppPreferences(context)
            preferences.putString("ACTIVE_CAIRN_ID", cairn?.cairnID)

            // save the name of the cairn destination
            preferences.putString("ACTIVE_CAIRN_DESTINATION", cairn?.destination?.name)

            if (cairn != null) {
                // The start time is the clock reading when a new ID is first seen here; it is zero
                // when the cairn is cleared.
                preferences.putLong("ACTIVE_CAIRN_START_TIME", System.currentTimeMillis())
            } else {
                preferences.putLong("ACTIVE_CAIRN_START_TIME", 0)
            }

            _prevCairnId = internalState.cairn?.cairnID
        }
        // after the preferences the location service reads, so it acts on the new state
        if (delegate != null) delegate!!.onStateChange()
    }

    // reads the IDs to cancel from file; to consume, call removeCairnIdToCancel
    private fun getCairnsIdsToCancel(context: Context): List<String> {
        // Reads the whole file and parses it as a list of strings. A missing file or bad JSON is
        // caught, and a null parse result also becomes an empty list, which is cached in
        // cairnsToCancel.
        val gson = Gson()
        val fileName = CAIRNS_TO_CANCEL_FILE
        try {
            val json: String = context.applicationContext.openFileInput(fileName).bufferedReader().use { it.readText() }
            val type = object : TypeToken<List<String>>() {}.type
            cairnsToCancel = gson.fromJson<List<String>>(json, type)
        } catch (t: Throwable) {
            val err = "Failed to read json file $fileName: " + t.message
            println(err)
            // ignore just return empty list
            cairnsToCancel = null
        }

        if (cairnsToCancel == null) {
            cairnsToCancel = emptyList()
        }

        return cairnsToCancel ?: emptyList()
    }

    // consume a cairn ID by removing it and saving the updated list of IDs to cancel.
    // we consume the ID on a successful server interaction which deactivates the cairn.
    private fun removeCairnIdToCancel(cancelledCairnId: String, context: Context) {
        // The non-null assertion relies on the list having been loaded already, as
        // handleCairnDeactivation does before any removal.
        cairnsToCancel = cairnsToCancel!!.toMutableList().also {
            // Removes the first matching entry; an ID that is not present leaves the list
            // unchanged.
            it.remove(cancelledCairnId)
        }
        println("tm: removing $cancelledCairnId ")
        println("tm: cairnsToCancel $cairnsToCancel ")
        val gson = Gson()
        // Rewrites the file with the remaining IDs so the queue survives a restart.
        cairnsToCancel?.let { gson.toFile(it, context.applicationContext, CAIRNS_TO_CANCEL_FILE) }
    }

    // when you encounter an ID for which you might have an existing cairn on the server
    // put it in front of the line because this is your highest priority item.
    private fun addCairnIdToCancel(cairnIdToCancel: String?, context: Context) {
        // A cairn without an ID queues nothing.
        cairnIdToCancel?.let {
            // Uses the cached list, or loads the file first so entries already saved are kept
            // rather than overwritten.
            cairnsToCancel = (cairnsToCancel ?: getCairnsIdsToCancel(context)).let {
                it.toMutableList().also {list ->
                    list.uniqueAddToHead(cairnIdToCancel)
                }
            }
            println("tm: adding $cairnIdToCancel ")
            println("tm: cairnsToCancel $cairnsToCancel ")
            val gson = Gson()
            cairnsToCancel?.let { gson.toFile(it, context.applicationContext, CAIRNS_TO_CANCEL_FILE) }
        }
    }

    /**
     * Deactivates only the head of the queue. On success it removes that ID and calls itself
     * again, so the queue drains one request at a time in order. An unsuccessful response or a
     * failure stops the drain and leaves the ID at the head for the next setDelegate.
     */
    private fun handleCairnDeactivation(context: Context) {
        val ids = getCairnsIdsToCancel(context)
        if (ids.size > 0) {
            val _cairnId = ids[0]
            println("tm: cairn id to cancel: $_cairnId")
            if (_cairnId != null && context.cyvoDor.hasCellService && context.hasCellService) {
                // Stored so that startCairn can cancel a deactivation that would otherwise run
                // alongside a new start.
                deactivateCairnCall = context.cyvoDor.api2.service.deactivateCairn(_cairnId)
                deactivateCairnCall?.enqueue(com.cyvodor.cairn.withCallback({ response ->
                    if (response.isSuccessful) {
                        removeCairnIdToCancel(_cairnId, context)
                        println("tm: $_cairnId cancelled")
                        // The next pass reads the file again and takes its new head.
                        handleCairnDeactivation(context)
                    }
                    deactivateCairnCall = null
                },
                        {
                            deactivateCairnCall = null
                        }
                ))
            }
        }
    }

    private fun logCairnStarted(
            cairn: NotificationCairn,
            context: Context
    ) {
        // Formats the destination as "lat,lng/name", or as an empty string when there is none.
        val destString = cairn.destination?.let { "${it.lat},${it.lng}/${it.name}" } ?: ""
        DebugLogger.logWithCairnIds("started cairn (after clearing pending)", context)
        context.cyvoDor.logEvent(
                "Notification",
                "Destination",
                destString)
        context.cyvoDor.logEvent(
                "Cairn Activity",
                "Start Cairn")
    }

    private fun logCairnStartFailed(
            code: Int,
            message: String,
            context: Context
    ) {
        context.cyvoDor.logEvent("StartCairnFailed", code.toString(), message)
        // The report is sent with an empty callback; its result is not used.
        context.cyvoDor.api2.service.testPost("StartCairnFailed: $code, $message").enqueue(withCallback({}))
        DebugLogger.logWithCairnIds("start cairn returned unsuccessful $code, $message", context)
        println("failed: $code, $message")
    }

    /**
     * Resets everything to NoCairn and clears every flag so no retry fires afterwards, then
     * removes the trip alert. This path is also used to end a start the server never confirmed.
     */
    private fun onNotifiedOfCairnEnded(context: Context) {
        internalState.needToNotifyOfCairnEnded = false
        internalState.needsDelayedCheckIn = false
        internalState.needsDelayedStart = false
        internalState.state = CairnState.NoCairn
        internalState.cairn = null
        onStateChanged(context)
        cancelEndTripNotification(context)
    }

    /**
     * Promotes the kept cairn to Active, then shows the location notification and schedules the
     * due-soon reminder.
     */
    private fun onNotifiedOfCairnStarted(context: Context) {
        internalState.needToNotifyOfCairnStarted = false
        internalState.needsDelayedStart = false
        internalState.state = CairnState.Active
        onStateChanged(context)
        CairnNotificationManager.notify(
                CairnNotificationManager.LOCATION_NOTIFICATION_ID,
                CairnNotificationManager.createLocationNotification(context),
                context)
        NotificationScheduler.scheduleDueSoonNotification(context)
    }

    /**
     * Cancels any start call in flight and forgets it before reverting the state.
     */
    override fun cancelCairnStart(context: Context) {
        if (startCairnCall != null) {
            startCairnCall?.cancel()
        }
        startCairnCall = null
        if (internalState.state === CairnState.AwaitingStartResponse) {
            val cairnIdToCancel = internalState.cairn?.cairnID
            // A delayed start falls back to PendingStart so the retry loop sends it again; an
            // immediate start drops the cairn.
            if (internalState.needsDelayedStart) {
                internalState.state = CairnState.PendingStart
            } else {
                internalState.state = CairnState.NoCairn
                internalState.cairn = null
            }
            internalState.needsDelayedCheckIn = false

            // since you tried to cancel a start, there might be an outstanding cairn started on the server.
            addCairnIdToCancel(cairnIdToCancel, context)
            // Setting the previous ID to the cancelled one makes onStateChanged rewrite the
            // preferences when the cairn was dropped or its ID no longer matches after
            // resetCairnID.
            _prevCairnId = cairnIdToCancel
            internalState.cairn?.resetCairnID()
            onStateChanged(context)
        }
    }

    /**
     * A check-in retry takes priority over a start retry, and each is limited to one per minute.
     * The timestamp moves only when a request is actually sent; for example, needsDelayedCheckIn
     * with state Active sends nothing and leaves the timer alone.
     */
    override fun attemptPendingCairnUpdate(cairn: NotificationCairn, context: Context) {
        if (internalState.needsDelayedCheckIn) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastTimeWeTriedToCheckIn > MILLIS_BETWEEN_CHECKIN_ATTEMPTS) {
                if (internalState.state === CairnState.PendingEnd && context.hasCellService) {
                    actuallyEndCairn(context, true)
                    lastTimeWeTriedToCheckIn = currentTime
                }
            }
        } else if (internalState.needsDelayedStart) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastTimeWeTriedToStartCairn > MILLIS_BETWEEN_START_ATTEMPTS) {
                if (context.hasCellService) {
                    val cairnToStart = internalState.cairn
                    if (cairnToStart != null) {
                        if (internalState.state === CairnState.PendingStart) {
                            startCairn(cairnToStart, context)
                            lastTimeWeTriedToStartCairn = currentTime
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the cairn as PendingStart without any network call, so a later
     * attemptPendingCairnUpdate sends it with the delayed flag.
     */
    override fun startPendingCairn(cairn: NotificationCairn, context: Context) {
        internalState.state = CairnState.PendingStart
        internalState.needsDelayedStart = true
        lastTimeWeTriedToCheckIn = 0

        internalState.cairn = cairn
        internalState.needToNotifyOfCairnEnded = false
        internalState.needToNotifyOfCairnStarted = false

        internalState.needsDelayedCheckIn = false
        onStateChanged(context)
    }

    override fun startCairn(cairn: NotificationCairn, context: Context) {
        println("tm: trying to start cairn")
        // The flag is captured before the state changes, because it is sent to the server and it
        // picks the branch in both callbacks.
        val needsDelayedStart = internalState.needsDelayedStart
        lastTimeWeTriedToCheckIn = 0
        internalState.cairn = cairn
        internalState.needToNotifyOfCairnEnded = false
        internalState.needToNotifyOfCairnStarted = false
        // AwaitingStartResponse is saved before the request goes out, so after a restart
        // setDelegate finds it and cancels the start.
        internalState.state = CairnState.AwaitingStartResponse
        internalState.needsDelayedCheckIn = false
        onStateChanged(context)
        // Any earlier start and any deactivation in flight are cancelled, so they cannot run
        // alongside this start.
        if (startCairnCall != null) {
            startCairnCall?.cancel()
        }
        if (deactivateCairnCall != null) {
            deactivateCairnCall?.cancel()
        }

        println("tm: start cairn with cairn id ${cairn.cairnID}")

        // The call is kept in a local value so the failure callback can compare it with
        // startCairnCall.
        val call = context.cyvoDor.api2.service.startCairn(StartCairnRequest(cairn, deviceId, needsDelayedStart))
        startCairnCall = call

        startCairnCall?.enqueue(withCallback(
                success@{
                    if (it.isSuccessful) {
                        internalState.cairn = cairn
                        internalState.state = CairnState.Active
                        internalState.needsDelayedCheckIn = false
                        internalState.needsDelayedStart = false
                        // The started notice is owed only for a delayed start; onDelayedStart then
                        // offers it to the delegate, or posts a notification if the delegate does
                        // not accept it.
                        internalState.needToNotifyOfCairnStarted = needsDelayedStart
                        onStateChanged(context)
                        this.delegate?.onStartCairnSuccess()
                        logCairnStarted(cairn, context)
                        if (needsDelayedStart) {
                            onDelayedStart(context)
                        }

                    } else {
                        logCairnStartFailed(it.code(), it.message(), context)
                        // When the server rejects the start, a delayed start goes back to
                        // PendingStart for another retry, and an immediate start clears the cairn.
                        if (needsDelayedStart) {
                            internalState.state = CairnState.PendingStart
                        } else {
                            internalState.state = CairnState.NoCairn
                            internalState.cairn = null
                        }
                        internalState.needsDelayedCheckIn = false
                        onStateChanged(context)
                        this.delegate?.onStartCairnError(it.code(), it.message())
                    }
                },
                failure@{
                    // A failure from a call replaced by a newer start is ignored; when
                    // startCairnCall is null, the failure is still processed.
                    if (startCairnCall != null && call !== startCairnCall) return@failure
                    DebugLogger.logWithCairnIds("start cairn failed to contact server: " + it.message, context)
                    FirebaseCrashlytics.getInstance().recordException(it)
                    // Reverts the state as a rejection would, and also queues the ID for
                    // deactivation, since the server may have created the cairn.
                    cancelCairnStart(context)
                    val msg = if (it.message == null) "unknown error" else it.message
                    this.delegate?.onStartCairnError(-1, msg.toString())
                    println("tm: start cairn failed to contact server")
                }
        ))
    }

    /**
     * Installs a new one-shot handler that turns a null message into an empty string. The manager
     * is returned so the caller can stop handling, after which results go to the delegate or to a
     * notification.
     */
    override fun endCairn(context: Context, responseHandler: (Boolean, String) -> Unit): EndCairnResponseHandlerManager {
        endCairnResponseHandler = EndCairnResponseHandlerManagerImpl { success, message -> responseHandler(success, message ?: "") }
        actuallyEndCairn(context, false)
        return endCairnResponseHandler
    }

    /**
     * Handles three cases: an unconfirmed PendingStart ends locally at once; Active or PendingEnd
     * with an ID sends a check-in; anything else reports an error to the handler.
     */
    private fun actuallyEndCairn(context: Context, delayed: Boolean) {
        val cairnId = internalState.cairn?.cairnID
        val overdueOnly: Boolean = internalState.cairn?.overdueOnly ?: false
        if (internalState.state === CairnState.PendingStart) {
            // if I have not confirmed the start, and I'm trying to check in, we're done!
            // do not question, just assume truth.

            onNotifiedOfCairnEnded(context)
        } else if (cairnId != null && (internalState.state === CairnState.Active
                        || internalState.state === CairnState.PendingEnd)) {
            internalState.state = CairnState.PendingEnd
            // The flag is set when the device is offline or when this send is itself a delayed
            // retry. For example, an offline check-in sets it to true and reports an error, and
            // attemptPendingCairnUpdate later sends it with delayed set to true.
            internalState.needsDelayedCheckIn = !context.hasCellService || delayed
            onStateChanged(context)
            if (!context.hasCellService) {
                endCairnResponseHandler.handleResponse(false, "Your device is not connected to the internet")
            } else {
                // don't care about stomping on currently executing call -- it's out of date.
                if (endCairnCall != null) {
                    endCairnCall?.cancel()
                }
                // A newer check-in replaces the old call, so that call's failure is ignored as
                // stale.
                val call = context.cyvoDor.api2.service.checkInCairn(CheckInCairnRequest(cairnId, deviceId, delayed, overdueOnly))
                endCairnCall = call
                endCairnCall?.enqueue(withCallback({
                    // A 404 is treated like success, so a cairn the server does not find still
                    // ends locally.
                    if (it.isSuccessful || it.code() == 404) {
                        if (!delayed) {
                            // If the handler takes the result, the cairn is cleared. Otherwise the
                            // pending-end flag is saved for later delivery and a trip-ended
                            // notification is shown.
                            if (endCairnResponseHandler.handleResponse(true, null)) {
                                onNotifiedOfCairnEnded(context)
                            } else {
                                internalState.needToNotifyOfCairnEnded = true
                                internalState.save(context)
                                onAppDidNotHandleCheckIn(context)
                            }
                            DebugLogger.logWithCairnIds("Checked in", context)
                            val destination = internalState.cairn?.destination
                            val destString = if (destination != null) {
                                destination.name + ", " + destination.regionname
                            } else {
                                ""
                            }
                            context.cyvoDor.logEvent(
                                    "Cairn Activity",
                                    "Check-in Cairn",
                                    destString)
                        } else {
                            // For a delayed check-in, the result is routed through the end handler
                            // or the delegate instead.
                            onDelayedCheckIn(context)
                        }
                    } else {
                        // For a non-delayed check-in, the flag is set so it is retried; a delayed
                        // check-in already set it before sending.
                        endCairnResponseHandler.handleResponse(false, it.message())
                        if (!delayed) {
                            DebugLogger.logWithCairnIds("check in failed: " + it.code() + ", " + it.message(), context)
                            println("check in failed: " + it.code() + ", " + it.message())
                            internalState.needsDelayedCheckIn = true
                            internalState.save(context)
                        }
                    }
                    endCairnCall = null
                },
                        failure@{
                            // A failure from a call that has since been replaced is ignored.
                            if (call !== endCairnCall) return@failure
                            endCairnResponseHandler.handleResponse(false, it.message)
                            if (!delayed) {
                                println("exception: " + it.message)
                                DebugLogger.logWithCairnIds("Check in exception: " + it.message, context)
                                endCairnCall = null
                                internalState.needsDelayedCheckIn = true
                                internalState.save(context)
                            }
                        }))
            }
        } else {
            endCairnResponseHandler.handleResponse(false, "Oops! Something went wrong.")
        }
    }

    override val needsDelayedCheckIn: Boolean get() {
        return internalState.needsDelayedCheckIn
    }

    override val needsDelayedStart: Boolean get() {
        return internalState.needsDelayedStart
    }

    /**
     * The flag stays set until the handler or the delegate accepts the result, and a notification
     * stands in until then.
     */
    override fun onDelayedCheckIn(context: Context) {
        internalState.needToNotifyOfCairnEnded = true
        if (!tryToNotifyOfCairnEnded(context)) {
            onAppDidNotHandleCheckIn(context)
        }
    }

    /**
     * The success callback has already set Active, so only the notification work remains: cancel
     * the overdue notice, then tell the delegate, or else post notifications.
     */
    override fun onDelayedStart(context: Context) {
        internalState.needToNotifyOfCairnStarted = true
        CairnNotificationManager.cancelPendingStartOverdueNotification(context)
        if (!tryToNotifyOfCairnStarted(context)) {
            onAppDidNotHandleStart(context)
        }
        context.cyvoDor.logEvent(
                "Cairn Activity",
                "Start Cairn",
                "From Pending")
    }

    private fun onAppDidNotHandleCheckIn(context: Context) {
        fireTripEndedNotification(context)
    }

    private fun onAppDidNotHandleStart(context: Context) {
        fireTripStartedNotification(context)
        CairnNotificationManager.notify(
                CairnNotificationManager.LOCATION_NOTIFICATION_ID,
                CairnNotificationManager.createLocationNotification(context),
                context)
        NotificationScheduler.scheduleDueSoonNotification(context)
    }

    private fun cancelEndTripNotification(context: Context) {
        val mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotifyMgr.cancel(notificationId)
    }

    /**
     * With safety contacts, an overdueOnly cairn gets text only if it is overdue, while other
     * cairns always get the message. Without contacts the title is fixed and the content is empty.
     */
    private fun fireTripEndedNotification(context: Context) {
        var content = ""
        val title: String
        if (activeCairn?.safetyContacts != null) {
            title = context.getString(R.string.pending_end_trip_trip_ended)
            if (activeCairn?.overdueOnly!!) {
                if (activeCairn?.isOverdue == true) {
                    content = context.getString(R.string.pending_end_trip_trip_ended_message_multiple)
                }
            } else {
                content = context.getString(R.string.pending_end_trip_trip_ended_message_multiple)
            }
        } else {
            title = "no safety contacts"
        }
        fireNotification(title, content, context)
    }

    /**
     * The text names the single contact's displayName, or the safety circle string when there is
     * more than one contact; an overdueOnly cairn gets no text.
     */
    private fun fireTripStartedNotification(context: Context) {
        val title = context.getString(R.string.pending_start_confirmed_trip)
        val content: String
        if (activeCairn?.safetyContacts != null && activeCairn != null) {
            val safetyContacts = activeCairn?.safetyContacts
            content = if (!activeCairn?.overdueOnly!!) {
                if (safetyContacts!!.size > 1) {
                    Phrase.from(context.resources, R.string.pending_start_confirmed)
                            .put("contact", context.getString(R.string.your_safety_circle))
                            .format().toString()
                } else {
                    Phrase.from(context.resources, R.string.pending_start_confirmed)
                            .put("contact", safetyContacts[0].displayName)
                            .format().toString()
                }
            } else {
                ""
            }
        } else {
            content = ""
        }
        fireNotification(title, content, context)
    }

    private fun fireNotification(title: String?, content: String?,  context: Context) {
        val intent1 = Intent(context, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, 0, intent1, 0)
        // The channel is created before it is used, because on Android 8 and later a notification
        // posted to a channel that does not exist is not shown.
        CairnNotificationManager.createTripAlertsChannel(context)
        val trip_alerts_channel_id = CairnNotificationManager.tripAlertsChannelID
        // Tapping opens MainActivity, and auto-cancel removes the notification when it is tapped.
        val notification = NotificationCompat.Builder(context, trip_alerts_channel_id)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.cairn_logo_icon)
                .setColorized(false)
                .setColor(ContextCompat.getColor(context, R.color.cairnGreen))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle())
                .build()
        val mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // If you ever need to update a notification, you need the same id. Just save the id.
        mNotifyMgr.notify(notificationId, notification)
    }

    /**
     * A one-shot wrapper around the caller's callback. Its return value lets
     * tryToNotifyOfCairnEnded and the check-in path decide whether to fall back to the delegate or
     * to a notification.
     */
    class EndCairnResponseHandlerManagerImpl(var responseHandler: ((Boolean, String?) -> Unit)?) : EndCairnResponseHandlerManager {
        override fun stopHandlingResponse() {
            responseHandler = null
        }

        // returns whether the handler was called
        fun handleResponse(success: Boolean, message: String?): Boolean {
            // The callback is read into a local value so the null check and the call use the same
            // reference.
            val handler = responseHandler
            if (handler != null) {
                try {
                    handler.invoke(success, message)
                } catch (t: Throwable) {
                    println("Exception in end cairn response handler callback: " + t.message)
                }
                // The callback is cleared even if it threw, so it runs at most once and an
                // exception still counts as handled.
                responseHandler = null
                return true
            }
            return false
        }
    }
}
