package com.cyvodor.cairn

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.cyvoDor

/**
 * Entry point: opens onboarding when there is neither a user nor guest mode,
 * otherwise opens the main screen.
 */
class LauncherActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Guest mode counts as signed in; a missing GUEST preference is treated as false.
        if (this.cyvoDor.userManager.user == null && this.boolPref["GUEST"] != true) {
            // don't have user, go to on-boarding
            startActivity(Intent(this, OnboardingStartActivity::class.java)) //onboarding
        } else {
            //have user, go to main
            startActivity(Intent(this, MainActivity::class.java)) //main
        }

        // Finished so Back from the next screen does not return to this empty launcher.
        finish()
    }
}
