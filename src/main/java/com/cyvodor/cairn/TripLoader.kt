/*
 * Downloads trips updated after a given date from the api2 service one page at a time and passes
 * each non-empty page to a TripReceiver. checkForUpdates starts the chain. installAllTrips repeats
 * installPageOfTrips with a growing skip until a page comes back short, and loadPageOfTrips makes
 * a single request. An AtomicBoolean lets only one download run at a time. The email of the user
 * who last got a successful reply is kept in a string preference.
 */
package com.cyvodor.cairn

import android.content.Context
import com.cyvodor.cairn.api2.withCallback
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripDatabase
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.stringPref
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class TripLoader(context: Context, val receiver: TripReceiver) {
    private val cyvoDor = context.cyvoDor
    private val tripDB = TripDatabase.getInstance(context)
    private val downloading = AtomicBoolean(false)
    private val GOTTEN_RESULTS_FOR_EMAIL_KEY = "gotten-results-for-email"
    private var gottenResultsForEmail: String? = cyvoDor.stringPref.get(GOTTEN_RESULTS_FOR_EMAIL_KEY)

    /**
     * True only when a successful reply was recorded for the user who is signed in now. After a
     * different user logs in, it is false until that user's first successful page.
     */
    val hasEverGottenResults: Boolean
        get() = (gottenResultsForEmail != null) && (gottenResultsForEmail == cyvoDor.userManager.user?.email)

    val isUpdating: Boolean
        get() = downloading.get()

    fun onLogOut() {
        gottenResultsForEmail = null
        cyvoDor.stringPref.set(GOTTEN_RESULTS_FOR_EMAIL_KEY, null)
    }

    class GetTripsSettings(val updatedAfter: Date, val pageSize: Int, var skip: Int = 0)

    val pageSize = 100

    fun checkForUpdates(updatedAfter: Date) {
        // compareAndSet lets only one caller start a download, and a call made while one is
        // running does nothing. The receiver is told true here and false once the last page is
        // handled.
        if (downloading.compareAndSet(false, true)) {
            receiver.onUpdatingChanged(downloading.get())

            installAllTrips(GetTripsSettings(updatedAfter, pageSize), callback = {
                downloading.set(false)
                receiver.onUpdatingChanged(downloading.get())
            })
        }
    }

    private fun installAllTrips(settings: GetTripsSettings, callback: () -> Unit) {
        installPageOfTrips(settings) { notDoneYet ->
            if (notDoneYet) {
                // Example: with pageSize 100, a full first page moves skip from 0 to 100 for the
                // next request.
                settings.skip += settings.pageSize
                installAllTrips(settings, callback)
            } else {
                callback()
            }
        }
    }

    private fun installPageOfTrips(settings: GetTripsSettings, callback: (Boolean) -> Unit) {
        loadPageOfTrips(settings) { err, trips, email ->
            try {
                if (err != null) {
                    println("Error loading trips: $err")
                }
                else {
                    // A page is kept only if the user who made the request is still signed in;
                    // otherwise it is dropped.
                    if (email == cyvoDor.userManager.user?.email) {
                        if (gottenResultsForEmail != email) {
                            gottenResultsForEmail = email
                            cyvoDor.stringPref.set(GOTTEN_RESULTS_FOR_EMAIL_KEY, email)
                        }
                        if (trips.isNotEmpty()) {
                            receiver.handleNewTrips(trips, {})
                        }
                    }
                }
            } catch (error: Error) {
                println("Error installing trips: $error")
            }
            finally {
                // Runs on every path, so paging always either advances or ends. A full page (100
                // of 100) asks for another page, while an error gives an empty list and stops the
                // loop.
                callback(trips.count() >= settings.pageSize)
            }
        }
    }

    private fun loadPageOfTrips(settings: GetTripsSettings, callback: (String?, List<TripData>, String?) -> Unit) {
        val trips = cyvoDor.api2.service.getTrips(settings.updatedAfter.time, settings.pageSize, settings.skip)
        // With no signed-in user, no request is enqueued and the empty list ends paging at once.
        val email = cyvoDor.userManager.user?.email ?: return callback(null, listOf(), null)
        trips.enqueue(withCallback({ r ->
            if (r.isSuccessful) {
                val trips = r.body()
                if (trips != null) {
                    callback(null, trips, email)
                } else {
                    callback("Missing trips", listOf(), email)
                }
            } else {
                val err = "response code " + r.code()
                println("error getting trips: $err")
                callback(err, listOf(), email)
            }
        }, { t ->
            val err = "get trips failed: " + t.message
            println(err)
            callback(t.message ?: "Unknown error", listOf(), email)
        }))
    }
}
