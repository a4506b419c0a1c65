/*
 * Launches the app the way Android would and checks the first screen a user sees: a new install
 * opens onboarding with at least one button, while a guest goes straight to the map with its
 * search bar and notify button shown. Each test prints the screen's text description and saves a
 * screenshot under target.
 */
package com.cyvodor.cairn

import com.cyvodor.cairn.util.boolPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start (README): the app starts as Android starts it and shows its first screen, printed and saved as a PNG. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** The device: the location service the map binds to, and the providers Android starts with the app. */
    @Before
    fun device() = Acct.device()

    @Test
    fun newUserLandsOnOnboarding() {
        val screen = Screens.launch()
        val text = Screens.describe(screen)
        println(text)
        Screens.shot(screen, File("target/start.png"))
        assertEquals(OnboardingStartActivity::class.java, screen.javaClass)
        assertTrue(text, text.contains("button:"))
    }

    @Test
    fun guestLandsOnTheMap() {
        // Set before launch, so the app reads the guest flag at startup and skips onboarding.
        Screens.app.boolPref["GUEST"] = true
        val screen = Screens.launch() as MainActivity
        println(Screens.describe(screen))
        Screens.shot(screen, File("target/start-main.png"))
        assertTrue(screen.findViewById<android.view.View>(R.id.mapView).isShown)
        assertTrue(screen.findViewById<android.view.View>(R.id.searchBar).isShown)
        assertTrue(screen.findViewById<android.view.View>(R.id.notifyButton).isShown)
    }
}
