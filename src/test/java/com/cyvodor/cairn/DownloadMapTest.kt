package com.cyvodor.cairn

import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.cyvodor.cairn.util.boolPref
import com.cyvodor.cairn.util.cyvoDor
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Jobs 40 (download a map area) and 41 (manage downloads). */
@RunWith(RobolectricTestRunner::class)
class DownloadMapTest {
    @After
    fun reset() = BillingClient.testReset()

    private fun regions(): List<OfflineRegion> {
        var list: List<OfflineRegion>? = null
        OfflineManager.getInstance(Screens.app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>) { list = offlineRegions.toList() }
            override fun onError(error: String) = throw AssertionError(error)
        })
        Screens.waitFor("regions") { list != null }
        return list!!
    }

    /** Guest on the map, searches [query] and picks the first hit; the details fragment shows it. */
    private fun mapWithPlace(query: String): MainActivity {
        Screens.app.boolPref["GUEST"] = true
        Settings.Global.putInt(Screens.app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0)
        val main = Screens.launch() as MainActivity
        Screens.waitFor("map") { main.mapboxMap != null }
        main.findViewById<View>(R.id.searchText).performClick()
        main.findViewById<SearchView>(R.id.searchView).setQuery(query, false)
        val list = main.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).performClick()
        Screens.waitFor("selection") { main.waypointSystem?.selected != null }
        return main
    }

    private fun buy() {
        BillingClient.testPurchase(Purchase("""{"productId":"cairn_premium_yearly","orderId":"o-dl","purchaseToken":"t-dl",
            "purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"acknowledged":true}""", "sig"))
        Screens.waitFor("purchase") { Screens.app.hasAccessToPremiumFeatures() }
    }

    @Test
    fun downloadAreaFromDetails() {
        val main = mapWithPlace("Ape")
        val selected = main.waypointSystem!!.selected!!
        println("selected ${selected.name}")
        main.waypointDetailsFragment!!.requireView().findViewById<View>(R.id.downloadMapButton).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.downloadMapControls).visibility)
        val bounds = main.downloadBounds!!
        assertTrue(bounds.contains(selected.latLng))
        val downloadButton = main.findViewById<View>(R.id.downloadMapControls).let { c ->
            fun find(v: View): Button? = if (v is Button) v else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            find(c)!!
        }
        downloadButton.performClick()
        val wall = Screens.nextIntent()!!
        assertEquals(SubscriptionWallActivity::class.java.name, wall.component!!.className)
        assertEquals("download_map", wall.getStringExtra("ATTEMPT"))
        assertTrue(regions().isEmpty())

        buy()
        downloadButton.performClick()
        val looper = shadowOf(main.mainLooper)
        var seenProgress = false
        repeat(400) {
            looper.runOneTask()
            val bar = main.waypointDetailsFragment!!.requireView().findViewById<ProgressBar>(R.id.progressBar)
            if (bar.progress in 1..99 && Screens.app.offlineMapsManager.downloadingNowProgressBox != null) seenProgress = true
        }
        assertTrue(seenProgress)
        Screens.waitFor("download") { !Screens.app.offlineMapsManager.activelyDownloading && regions().size == 1 }
        val settings = regions()[0].settings
        assertEquals(selected.name, settings.name)
        assertEquals(bounds, settings.bounds)
        assertEquals(MapVersion.Topo_v2.value, settings.mapVersion)
        assertTrue(Screens.app.offlineMapsManager.areaAlreadyDownloaded(bounds))
    }
}
