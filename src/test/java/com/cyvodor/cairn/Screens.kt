/*
 * Moves through the app's screens under Robolectric by following the intents the app starts.
 * nextIntent takes the next started intent off Robolectric's record, follow checks its class, and
 * open builds the activity through its lifecycle. waitFor polls the main looper for conditions set
 * from background threads. describe and shot capture what a screen shows, as text lines or as a
 * PNG.
 */
package com.cyvodor.cairn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/** Test helpers that move through the app's screens the way a user does, by the intents the app itself sends. */
object Screens {
    /**
     * A getter, so each access returns the current test's application. The cast fails unless that
     * application is a CairnApplication.
     */
    val app: CairnApplication get() = RuntimeEnvironment.getApplication() as CairnApplication

    /** The next activity the app started (from any screen), or null. */
    fun nextIntent(): Intent? {
        // Idling first lets a start that was posted to the looper be recorded. Each call removes
        // the intent it returns.
        ShadowLooper.idleMainLooper()
        return shadowOf(app).nextStartedActivity
    }

    /** Runs the main looper until [done] holds (network replies come back on other threads), or fails after ~10 s. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        // 500 rounds of idling plus a 20 ms sleep give about ten seconds before the wait fails.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Creates, starts and resumes the activity that [intent] names, as Android would. */
    fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        // setup runs create, start, post-create and resume, and makes the window visible.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** Follows the next started activity: asserts it is [cls] and opens it. */
    fun <T : Activity> follow(cls: Class<T>): T {
        val intent = nextIntent() ?: throw AssertionError("no activity was started, expected ${cls.simpleName}")
        // A mismatch fails with both class names, and by then the intent has already been taken
        // off the record.
        if (intent.component?.className != cls.name) throw AssertionError("started ${intent.component?.className}, expected ${cls.name}")
        return open(intent)
    }

    /** Runs the launcher as Android does on a tap on the app's icon, and opens the screen it routes to. */
    fun launch(): Activity {
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        return open(nextIntent()!!)
    }

    /** The texts and buttons a user sees on [activity], one per line. */
    fun describe(activity: Activity): String {
        val lines = mutableListOf("screen: ${activity.javaClass.simpleName}")
        fun walk(v: View) {
            // A view that is not visible hides its whole subtree, so its children are skipped too.
            if (v.visibility != View.VISIBLE) return
            // Button extends TextView, so buttons pass the same check and are only labelled
            // differently.
            if (v is TextView && v.text.isNotBlank()) lines.add((if (v is Button) "button: " else "text: ") + v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return lines.joinToString("\n")
    }

    /** Draws [activity]'s window into a PNG file (needs @GraphicsMode(NATIVE) for real pixels). */
    fun shot(activity: Activity, file: File) {
        val root = activity.window.decorView.rootView
        // Bitmap.createBitmap rejects zero sizes, so a window that has not been laid out still
        // yields a one-pixel image.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // PNG is lossless, so the quality value of 100 does not change the pixels.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
