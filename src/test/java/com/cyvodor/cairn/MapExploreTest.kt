package com.cyvodor.cairn

import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.util.SearchWaypointItem
import com.cyvodor.cairn.util.boolPref
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MapExploreTest {
    @Test
    fun explore() {
        Screens.app.boolPref["GUEST"] = true
        android.provider.Settings.Global.putInt(Screens.app.contentResolver, android.provider.Settings.Global.AIRPLANE_MODE_ON, 0)
        val service = org.robolectric.Robolectric.buildService(com.cyvodor.cairn.util.LocationUpdatesService::class.java).create().get()
        org.robolectric.Shadows.shadowOf(Screens.app).setComponentNameAndServiceForBindService(android.content.ComponentName(Screens.app, com.cyvodor.cairn.util.LocationUpdatesService::class.java), service.onBind(android.content.Intent()))
        val main = Screens.launch() as MainActivity
        Screens.waitFor("style") { main.mapboxMap?.style != null }
        ShadowLooper.idleMainLooper()
        Thread.sleep(100); ShadowLooper.idleMainLooper()
        println("STYLE " + main.mapboxMap?.style?.uri)
        println("CAMERA " + main.mapboxMap?.cameraPosition)
        println(Screens.describe(main))
        main.findViewById<android.view.View>(R.id.searchText).performClick()
        val sv = main.findViewById<SearchView>(R.id.searchView)
        sv.setQuery("Ape", false)
        ShadowLooper.idleMainLooper()
        println("RESULTS " + main.displayedWaypointItems.map { (it as SearchWaypointItem).searchResult.firstLine })
        sv.setQuery("Aip", false)
        println("RESULTS " + main.displayedWaypointItems.map { (it as SearchWaypointItem).searchResult.firstLine })
        sv.setQuery("Paradise", false)
        Screens.waitFor("google") { !main.searchingGoogleNow }
        println("RESULTS " + main.displayedWaypointItems.map { (it as SearchWaypointItem).searchResult.firstLine })
        sv.setQuery("Mount Saint", false)
        Screens.waitFor("google") { !main.searchingGoogleNow }
        println("RESULTS " + main.displayedWaypointItems.map { (it as SearchWaypointItem).searchResult.firstLine })
        val rv = main.findViewById<RecyclerView>(R.id.searchResultsRecyclerView)
        rv.measure(0,0); rv.layout(0,0,320,470)
        println("RV children " + rv.childCount)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
        Thread.sleep(100); ShadowLooper.idleMainLooper()
        println("SELECTED " + main.waypointSystem?.selected?.name + " route " + MainActivity.routeSystem?.route + " origin " + MainActivity.routeSystem?.origin?.name)
        println(Screens.describe(main))
        println("LAYERS " + com.cyvodor.cairn.util.StyleHelper.getFrom(main.mapboxMap!!).let { main.mapboxMap!!.style!!.let { s -> listOf("KnownRoute","CrowFliesEnd").map { id-> s.getLayer(id) } } })
    }
}
