/*
 * Fetches server notes from the API, turns each raw entry of the response's command list into a
 * typed command, and applies the commands in two phases. handleServerNotes first runs every
 * command's asynchronous part with a Context. It then stores the same list in pendingCommands and
 * drains it through executeNextSyncCommand, which needs an Activity in delegate. Assigning a
 * different activity to delegate resumes draining, so commands that arrive while no activity is
 * attached wait until one is set. SetFreeUntil, SetGroups and Logout work on the user through
 * UserManager, while Alert and Terminate act on the activity.
 */
package com.cyvodor.cairn.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Process
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvodor.cairn.CairnApplication
import com.cyvodor.cairn.R
import com.cyvodor.cairn.UserManager
import com.cyvodor.cairn.api2.ServerNoteRequest
import com.cyvodor.cairn.api2.ServerNoteResponse
import com.cyvodor.cairn.api2.withCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call

class ServerNoteManager(val userManager: UserManager) {
    /**
     * Assigning the activity already held does nothing. Any other value, including null, is stored
     * and tries the queue again, and with null that attempt returns at once.
     */
    var delegate : Activity? = null
        set(value) {
            if (field != value) {
                field = value
                executeNextSyncCommand()
            }
        }

    /**
     * Holds the commands whose sync part has not run yet. handleServerNotes replaces the whole
     * list, so commands left over from an earlier response are dropped.
     */
    var pendingCommands : MutableList<Command> = ArrayList()


    /**
     * No request is sent when hasCellService is false. Subscription status is always set, while
     * admin, trial and active-cairn fields are filled only when a user or an active cairn exists.
     * Errors are only printed.
     */
    fun getNotes(context: Context) {
        val application = (context.cyvoDor)
        if (!application.hasCellService)
            return

        val user = application.userManager.user

        val req = ServerNoteRequest(
            46,
                application.deviceId
        )

        req.subscriptionStatus = if (application.hasActiveSubscription())
            ServerNoteRequest.SUBSCRIPTION_STATUS_ACTIVE
        else
            ServerNoteRequest.SUBSCRIPTION_STATUS_NONE

        if (user != null) {
            req.isAdmin = user.isAdmin
            req.freeTrialDaysRemaining = user.getFreeTrialDaysRemaining()
        }

        val activeCairn = application.activeCairn
        if (activeCairn != null) {
            req.activeCairnId = activeCairn.cairnID
        }

        getServerNotesCall(application,req).enqueue(withCallback({ r ->
            if (r.isSuccessful) {
                r.body()?.let { handleServerNotes(context, it) }
            } else {
                println("**** Server notes failed ${r.code()}")
            }
        },
                { t -> println("**** failed: $t") }))
    }

    /**
     * The raw entry is written back to JSON and read again into the class named by its "type"
     * entry; for example {"type":"logout"} becomes a Logout. An unknown type or a null entry gives
     * null, and so does any exception, such as a failed Map cast.
     */
    private fun parseCommand(command: Any?) : Command? {
        try {
            val json = Gson().toJson(command)
            val map = (command as Map<*,*>?)
            return when (map?.get("type")) {
                "alert" -> Gson().fromJson<Alert>(json, object : TypeToken<Alert>() {}.type)
                "logout" -> Gson().fromJson<Logout>(json, object : TypeToken<Logout>() {}.type)
                "setFreeUntil" -> Gson().fromJson<SetFreeUntil>(json, object : TypeToken<SetFreeUntil>() {}.type)
                "setGroups" -> Gson().fromJson<SetGroups>(json, object : TypeToken<SetGroups>() {}.type)
                "terminate" -> Gson().fromJson<Terminate>(json, object : TypeToken<Terminate>() {}.type)
                else -> null
            }

        } catch (t:Throwable) {
            println("**** error parsing command: $command, $t")
        }
        return null
    }

    /**
     * Entries that parse to null are skipped, and the rest keep their order.
     */
    private fun getCommands(response : ServerNoteResponse) : MutableList<Command> {
        val command = mutableListOf<Command>()

        for (cCommand in response.commands) {
            val c = parseCommand(cCommand)
            if (c != null)
                command.add(c)
        }

        return command
    }

    /**
     * Every command's async part runs, in list order, before any sync part starts.
     */
    private fun handleServerNotes(context: Context, response: ServerNoteResponse) {
        val commands = getCommands(response)
        for (c in commands) {
            c.executeAsync(context, userManager)
        }
        pendingCommands = commands
        executeNextSyncCommand()
    }

    // Runs the pending commands one at a time; each one starts the next when it is done.
    fun executeNextSyncCommand() {
        // Without an activity the queue is left as it is until delegate is set.
        val delegate = this.delegate ?: return
        if (pendingCommands.count() > 0) {
            // The command is removed before it runs, so the recursive call from its onDone picks
            // up the following one.
            val next = pendingCommands.removeAt(0)
            next.executeSync(delegate, {
                executeNextSyncCommand()
            })
        }
    }

    /**
     * Whether a user is logged in is checked again here, at the time of the call, to choose the
     * endpoint.
     */
    private fun getServerNotesCall(cyvoDor: CairnApplication, req : ServerNoteRequest) : Call<ServerNoteResponse> {
        val authService = cyvoDor.api2.service
        return if (cyvoDor.userManager.user != null) {
            authService.getUserServerNotes(req)
        } else
            authService.getServerNotes(req)
    }

    /**
     * executeSync must call onDone for the queue to move on; if a command never calls it, the
     * remaining commands stay queued.
     */
    interface Command {
        fun executeAsync(context: Context, userManager: UserManager)
        fun executeSync(activity: Activity, onDone: () -> Unit)
    }

    /**
     * The sync phase only calls onDone, so these commands pass through the queue at once.
     */
    abstract class AsyncCommand : Command {
        override fun executeSync(activity: Activity, onDone: () -> Unit) {
            onDone()
        }
    }

    abstract class SyncCommand : Command {
        override fun executeAsync(context: Context, userManager: UserManager) { }
    }

    /**
     * The type field only carries the JSON discriminator. A null title shows as empty text, and a
     * null button label falls back to the dialog_OK string.
     */
    data class Alert(
        val type : String,
        val title: String?,
        val message: String?,
        val button: String?
    ) : SyncCommand()
    {
        override fun executeSync(activity: Activity, onDone: () -> Unit) {
            val dialog = Dialog(activity)
            dialog.setContentView(R.layout.cairn_alert_layout)
            val titleText = dialog.findViewById<TextView>(R.id.title)
            titleText.text = title ?: ""

            // Both a null and an empty message hide the message view instead of showing blank
            // space.
            if (null == message || "" == message) {
                val messageText = dialog.findViewById<TextView>(R.id.message)
                messageText.visibility = View.GONE
            }
            else {
                val messageText = dialog.findViewById<TextView>(R.id.message)
                messageText.text = message
            }

            if (null != button) {
                val btn = dialog.findViewById<Button>(R.id.button1)
                btn.text = button
            } else {
                val btn = dialog.findViewById<Button>(R.id.button1)
                btn.setText(R.string.dialog_OK)
            }

            dialog.setOnCancelListener { onDone() }
            dialog.findViewById<Button>(R.id.button1)
                .setOnClickListener {
                    // The back key or an outside tap cancels the dialog, and the cancel listener
                    // advances the queue; the button dismisses it and advances the queue itself.
                    dialog.dismiss()
                    onDone()
                }
            // Only button1 is used, so the other two button rows are hidden.
            val button2Layout = dialog.findViewById<LinearLayout>(R.id.button2Layout)
            button2Layout.visibility = View.GONE

            val button3Layout = dialog.findViewById<LinearLayout>(R.id.button3Layout)
            button3Layout.visibility = View.GONE

            dialog.show()
        }
    }

    data class Terminate(
        val type : String)
        : SyncCommand()
    {
        override fun executeSync(activity: Activity, onDone: () -> Unit) {
            // Ends the app's own process.
            Process.killProcess(Process.myPid())
            onDone()
        }
    }

    data class SetFreeUntil(
        val type : String,
        val value: String
        ) : AsyncCommand()
    {
        override fun executeAsync(context: Context, userManager: UserManager) {

            val user = userManager.user

            // The value arrives as a string and is parsed here. The user is saved only when the
            // number differs: "500" against a stored 500 saves nothing.
            val newValue = value.toLong()
            if (user != null) {
                if (user.freeUntil != newValue) {
                    user.freeUntil = newValue
                    userManager.saveUserChange()
                }
            }
        }
    }

    data class SetGroups(val type: String,
                         val groups: List<String>
    )
        : AsyncCommand()
    {
        override fun executeAsync(context: Context, userManager: UserManager) {
            val user = userManager.user
            if (user != null) {
                // Order is ignored, so ["a","b"] matches ["b","a"]. The != true test treats a null
                // result as a change.
                if(user.groups.sameContentWith(groups) != true) {
                    user.groups = groups
                    userManager.saveUserChange()
                }
            }
        }
    }

    data class Logout(val type : String)
        : AsyncCommand()
    {
        override fun executeAsync(context: Context, userManager: UserManager) {
            // Logout is passed on to UserManager together with the context.
            userManager.logout(context)
        }
    }
}

// Null when there is no collection to compare with.
fun<T> Collection<T>.sameContentWith(collection: Collection<T>?): Boolean? =
    if (collection != null)
        /**
         * Equal counts plus containsAll ignores order but not multiplicity fully: ["a","a","b"]
         * and ["a","b","b"] both have three elements and contain each other, so they count as the
         * same.
         */
        this.count() == collection.count()
                && this.containsAll(collection)
    else
        null
