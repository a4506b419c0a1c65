/*
 * Decides on each init call whether to show a dialog asking the user to rate the app, keeping its
 * counters and flags in preferences. Callers chain the threshold setters before init. init
 * increments a trigger count and shows the dialog once enough triggers have passed and enough days
 * have gone by since the last prompt. Choosing to rate or never to be asked sets a flag that makes
 * every later init return at once.
 */
package com.cyvodor.cairn

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.doublePref
import com.cyvodor.cairn.util.hasInternet
import com.cyvodor.cairn.util.intPref

class AppRatePrompt(private val hostActivity: Activity) {
    private var clickListener: DialogInterface.OnClickListener? = null
    /**
     * Left at 0, there is no waiting period, so every qualifying init with internet shows the
     * dialog.
     */
    private var minDaysBetweenPrompts: Long = 0
    /**
     * Left at 0, the trigger check in init always passes, because the stored count is at least 1.
     */
    private var minTriggersUntilPrompt: Long = 0

    fun setMinTriggersUntilPrompt(minTriggersUntilPrompt: Long): AppRatePrompt {
        this.minTriggersUntilPrompt = minTriggersUntilPrompt
        return this
    }

    fun setminDaysBetweenPrompts(minDaysBetweenPrompts: Long): AppRatePrompt {
        this.minDaysBetweenPrompts = minDaysBetweenPrompts
        return this
    }

    fun init(context: Context) {
        Log.d(TAG, "Init AppRate")
        // If the user has declined to be bothered again, then stop.
        val dontShowAgain = context.boolPref["PREF_DONT_SHOW_AGAIN"]
            ?: false
        if (dontShowAgain)
            return

        // Increment trigger count
        val triggerCount: Int = (context.intPref["PREF_RATE_TRIGGER_COUNT"] ?: 0) + 1
        // The count is saved before the internet check, so offline calls still move toward the
        // threshold, but calls made after the don't-show flag is set do not.
        context.intPref["PREF_RATE_TRIGGER_COUNT"] = triggerCount

        // Get date of last prompt
        val dateFirstLaunch: Long?
        val time: Double? = context.doublePref["PREF_DATE_LAST_PROMPT"]
        // The last prompt time is stored as a double and converted back to epoch milliseconds
        // here; null means the user was never prompted.
        if (time != null) {
            dateFirstLaunch = time.toLong()
        } else {
            dateFirstLaunch = null
        }

        // Return if no internet connection, since there will be no download
        // from Play store otherwise.
        if (!context.hasInternet)
            return

        // With minTriggersUntilPrompt at 3, the first two calls skip the prompt and the third one
        // shows it.
        if (triggerCount >= minTriggersUntilPrompt)
            if (dateFirstLaunch == null) {
                showAlert(context)
            } else if (System.currentTimeMillis() >= dateFirstLaunch + minDaysBetweenPrompts * 24 * 60 * 60 * 1000) {
                showAlert(context)
            }
    }

    private fun showAlert(context: Context) {
        val time = System.currentTimeMillis()
        // The prompt time is stored before the dialog appears, so dismissing it or choosing "ask
        // me later" also restarts the waiting period.
        context.doublePref["PREF_DATE_LAST_PROMPT"] = time.toDouble()

        val appName = getApplicationName(hostActivity.applicationContext)
        val title = "Enjoying $appName?"
        val message = "If you are, could you take a moment to rate it? Thank you for your help!"

        // Our custom dialog
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.cairn_alert_layout)

        // Fill in layout items from xml
        val titleLabel = dialog.findViewById<View>(R.id.title) as TextView
        titleLabel.text = title
        if (message == "")
            (dialog.findViewById<View>(R.id.message) as TextView).visibility = View.GONE
        else
            (dialog.findViewById<View>(R.id.message) as TextView).text = message
        val btnRate = dialog.findViewById<View>(R.id.button1) as Button
        btnRate.text = "RATE IT"
        btnRate.setOnClickListener {
            launchPlayStoreRater(context)
            dialog.cancel()
        }
        val btnMaybe = dialog.findViewById<View>(R.id.button2) as Button
        btnMaybe.text = "ASK ME LATER"
        btnMaybe.setOnClickListener { dialog.cancel() }

        val btnNo = dialog.findViewById<View>(R.id.button3) as Button
        btnNo.text = "DON'T ASK AGAIN"
        btnNo.setOnClickListener {
            context.boolPref["PREF_DONT_SHOW_AGAIN"] = true
            dialog.cancel()
        }
        dialog.show()
    }

    fun setOnClickListener(onClickListener: DialogInterface.OnClickListener): AppRatePrompt {
        this.clickListener = onClickListener
        return this
    }

    private fun launchPlayStoreRater(context: Context) {
        val uri = Uri.parse("market://details?id=" + context.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store screen off the back stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try {
            hostActivity.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // Used when no installed app handles the market scheme; it opens the web store page
            // for the same package.
            hostActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)))
        }

        // The flag is set once the store is launched, whether or not the user goes on to rate the
        // app.
        context.boolPref["PREF_DONT_SHOW_AGAIN"] = true
    }

    companion object {
        private var TAG = "AppRate"

        private fun getApplicationName(context: Context): String {
            var applicationInfo: ApplicationInfo?
            val packageManager = context.packageManager
            try {
                applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                applicationInfo = null
            }

            // Returns "(unknown)" when the package lookup throws NameNotFoundException.
            return if (applicationInfo != null) packageManager.getApplicationLabel(applicationInfo) as String else "(unknown)"
        }
    }
}
