/*
 * Shows a list of trip report links that the caller passes as JSON in the "wtaLinks" intent extra.
 * Tapping a row opens a web page for that report's wtaId in another app and then leaves this
 * screen. The rows are built only while MainActivity.routeSystem has a destination, even though
 * their data comes from the intent alone.
 */
package com.cyvodor.cairn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvodor.cairn.database.model.WtaPointLink
import com.cyvodor.cairn.util.useNoSelectAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import unnamed.BackgroundImageManager

class ChooseTripReportActivity : AppCompatActivity() {
    var wtaLinks: List<WtaPointLink> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_choose_trip_report)

        val myToolbar = findViewById<View>(R.id.my_toolbar)
                as Toolbar
        setSupportActionBar(myToolbar)
        var ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }

        BackgroundImageManager.setBackgroundImage(getWindow(), findViewById(R.id.backgroundPhoto), this, BackgroundImageManager.standardBlurRadius)

        // The extra is required: if it is missing, a NullPointerException is thrown from onCreate.
        // The anonymous TypeToken keeps the List<WtaPointLink> element type, which Gson needs to
        // build typed items from the JSON.
        wtaLinks = intent.getStringExtra("wtaLinks")?.let {
            Gson().fromJson<List<WtaPointLink>>(it, object : TypeToken<List<WtaPointLink>>() {}.type)
        } ?: throw NullPointerException()

        findViewById<RecyclerView>(R.id.tripReportRecyclerView).layoutManager = LinearLayoutManager(this)

        val destination = MainActivity.routeSystem?.destination
        if (destination != null) {
            val itemList = wtaLinks.map { TripReportItem(it) }
            findViewById<RecyclerView>(R.id.tripReportRecyclerView).useNoSelectAdapter(itemList) { _, position ->

                val url = "http://www.wta.org/go-hiking/hikes/" + itemList[position].tripReport.wtaId
                // ACTION_VIEW hands the address to whatever app handles it, and onBackPressed then
                // removes this screen from the back stack.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
                onBackPressed()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
