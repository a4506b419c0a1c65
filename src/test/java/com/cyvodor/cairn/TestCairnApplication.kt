/*
 * Makes every Robolectric start of the app act as a fresh install aimed at the test server. It
 * drops database singletons left by an earlier test, fills in a setting Robolectric lacks and
 * stores the server's base URL, and only then runs the normal startup.
 */
package com.cyvodor.cairn

import android.content.Context
import android.provider.Settings
import com.cyvodor.cairn.locationutil.CachedPointDB
import com.cyvodor.cairn.locationutil.MyLogEntryDB
import com.cyvodor.cairn.locationutil.StashedPointDB
import com.cyvodor.cairn.models.TripDatabase
import com.cyvodor.cairnserver.CairnServer
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric

/**
 * The app as Robolectric starts it for the tests: the ApiSettings setting points it at the server replacement on
 * 127.0.0.1 (as a user's earlier choice would), then CairnApplication starts as usual.
 */
class TestCairnApplication : CairnApplication() {
    override fun onCreate() {
        // Each test is a fresh install: no open database carried over from the previous test in this JVM.
        TripDatabase.destroyInstance(); CachedPointDB.destroyInstance(); StashedPointDB.destroyInstance(); MyLogEntryDB.destroyInstance()
        // A device always has these settings; Robolectric's starts empty.
        Settings.Global.putInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
        // commit writes synchronously, so the URL is in place before CairnApplication's own
        // onCreate runs.
        getSharedPreferences("ApiSettings", Context.MODE_PRIVATE).edit().putString("ApiServerType", server.baseUrl()).commit()
        super.onCreate()
        // Android starts the manifest's providers with the app; Robolectric only when asked.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.cyvodor.cairn.com.squareup.picasso")
    }

    companion object {
        /**
         * Lazy and in the companion, so one server starts on first use and serves every test in
         * the JVM, keeping its data between tests.
         */
        val server: CairnServer by lazy { CairnServer.start() }
    }
}
