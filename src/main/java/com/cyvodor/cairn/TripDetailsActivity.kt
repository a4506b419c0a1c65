/*
 * Shows one trip's detail screen, either a recorded track with distance, elevation and duration,
 * or a safety notification with date range, safety circle and notes, above a map of its route.
 * Every method reads the companion's shared `trip`, which onTripChanged replaces. onCreate hides
 * sections by trip type, forwards creation to the MapView and fills the text; once the map style
 * loads, setUpMap adds the layers and calls addTripPoints, which creates or updates the GeoJSON
 * sources those layers name. onGotTripPoints also calls addTripPoints when points arrive for the
 * matching tripId. onResume registers this activity with the trip manager and onPause unregisters
 * it, and the menus offer edit, delete, share and GPX export.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ShareActionProvider
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import com.cyvodor.cairn.models.TripData
import com.cyvodor.cairn.models.TripPoints
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.GpxOutput
import com.cyvodor.cairn.util.OnFinishedOrCancel
import com.cyvodor.cairn.util.TripPointSource
import com.cyvodor.cairn.util.TripPointUtil
import com.cyvodor.cairn.util.UnitsFormatHelper
import com.cyvodor.cairn.util.doOnMain
import com.cyvodor.cairn.util.format2
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.exporstDir
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleStrokeWidth
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.squareup.phrase.Phrase
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import kotlin.text.Regex

/**
 * Implements both listener interfaces so that onResume can register it with the trip manager for
 * point deliveries and trip changes, and onPause can remove it.
 */
class TripDetailsActivity : AppCompatActivity(), TripPointChangeListener, TripChangeListener {
    /**
     * Assigned in setUpMap's getMapAsync callback, so it stays null until the map is ready.
     */
    var mapboxMap: MapboxMap? = null
    /**
     * Zoom cap restored after the initial camera ease, which temporarily limits zoom to 16.
     */
    val maxZoomLevel: Double = 18.0

    /**
     * Layers look up their data by these source IDs, so the IDs given to layers in setUpMap must
     * match the IDs used when the sources are created.
     */
    val safetyDotsSourceID = "safety-dots-source-id"
    /**
     * Each GeoJsonSource field stays null until its source is first added to the style; once set,
     * later point deliveries call setGeoJson on it instead of adding a second source with the same
     * ID.
     */
    var safetyDotsGeoJsonSource: GeoJsonSource? = null
    val safetyLinesSourceID = "safety-lines-source-id"
    var safetyLinesGeoJsonSource: GeoJsonSource? = null

    val trackSourceID = "track-route-layer-source"
    var trackLinesGeoJsonSource: GeoJsonSource? = null

    /**
     * Created with the IDs "start-dot-sourceID" and "end-dot-sourceID", which the two dot layers
     * in setUpMap reference.
     */
    var startDotGeoJsonSource: GeoJsonSource? = null
    var endDotGeoJsonSource: GeoJsonSource? = null

    /**
     * Holds the points most recently passed to addTripPoints; exportGPX writes these, so an export
     * before any delivery uses the initial TripPoints(null, null).
     */
    var sourceTripPoints: TripPointSource = TripPoints(null, null)

    private var shareActionProvider: ShareActionProvider? = null

    companion object {
        /**
         * Companion field, so one value is shared by every instance and whatever set it last
         * decides which trip this screen shows.
         */
        var trip: TripData? = null
    }

    /**
     * Replaces the shared trip and refreshes only the text fields on the UI thread; the map
     * sources and layers are left as they are.
     */
    override fun onTripChanged(trip: TripData) {
        TripDetailsActivity.trip = trip
        runOnUiThread { loadData() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val initContext = this
        // Mapbox must be initialised before setContentView inflates the layout that contains the
        // MapView.
        Mapbox.getInstance(initContext, getString(R.string.mapbox_access_token))

        setContentView(R.layout.activity_trip_details)

        val toolbar: Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val window = this.window
        window.statusBarColor = ContextCompat.getColor(this, R.color.cairnStatusBarGreen)

        // Lets the notes and contact text scroll inside their fixed-height views.
        findViewById<TextView>(R.id.notesBody).movementMethod = ScrollingMovementMethod()
        findViewById<TextView>(R.id.contactFullDetails).movementMethod = ScrollingMovementMethod()

        // A local copy gives a stable value that can be smart-cast for the checks below.
        val trip = trip
        // A null trip fails this test and takes the notification branch, so it hides the stats and
        // gets the safety-notification title.
        if (trip?.tripType == TripType.Track) {
            findViewById<LinearLayout>(R.id.safetyCircleLayout).visibility = View.GONE

            findViewById<LinearLayout>(R.id.notesLayout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.statsLayout).visibility = View.GONE

            title = getString(R.string.safety_notification)
        }
        // The embedded edit dialog stays hidden until showEdit is called from one of the menus.
        getEditTripDialog()?.view?.visibility = View.GONE

        findViewById<LinearLayout>(R.id.safetyCircleLayout).setOnClickListener { onClickSafetyCircle() }
        // Setting a listener, even an empty one, makes the view clickable, so taps on it are
        // consumed there.
        findViewById<TextView>(R.id.contactFullDetails).setOnClickListener {}

        // The map is set up before loadData, and both read the same shared trip.
        setUpMap(savedInstanceState)

        loadData()
    }

    fun getEditTripDialog(): SaveTrackDialog? =
        supportFragmentManager.findFragmentById(R.id.fragmentSaveTrackDialog) as? SaveTrackDialog

    /**
     * Clears the name to "" and stops when there is no trip, which leaves the other fields as the
     * layout defines them.
     */
    private fun loadData() {
        val trip = trip

        findViewById<TextView>(R.id.tripName).text = trip?.displayName ?: ""
        if (trip == null) {
            return
        }

        if (trip.tripType == TripType.Track) {
            // Missing track totals are shown as 0 rather than left blank.
            findViewById<TextView>(R.id.distance).text =
                toDistanceString(trip.trackTotal?.distance ?: 0.0, this)

            findViewById<TextView>(R.id.elevationGain).text =
                toElevString(trip.trackTotal?.up ?: 0.0, this)

            findViewById<TextView>(R.id.elevationLoss).text =
                toElevString(trip.trackTotal?.down ?: 0.0, this)

            findViewById<TextView>(R.id.duration).text =
                UnitsFormatHelper.toDurationString(trip.durationInMilis)

            // The title shows the track activity in upper case and is left unchanged when the
            // activity is null.
            trip.trackActivity?.let {
                title = it.toUpperCase(Locale.getDefault())
            }

            findViewById<TextView>(R.id.tripDate).text =
                UnitsFormatHelper.toDateString(trip.startDate, this)
        } else {
            // Notification trips show a date range, the safety-circle line, the contact popup text
            // and the notes.
            findViewById<TextView>(R.id.tripDate).text = toDateRangeString(trip, this)

            findViewById<TextView>(R.id.safetyCircleNames).text = getSafetyCircleLine(trip)

            formatPopupContactNames(trip)

            fillInNotes(trip)
        }
    }

    /**
     * Builds "sender ► contacts". When the user's surname equals the placeholder surname string,
     * only the given name is used. For example, given name Ana, surname Lee and contacts Ben and
     * Cy give "Ana Lee ► Ben, Cy".
     */
    private fun getSafetyCircleLine(trip: TripData): String {
        val name =
            if (cyvoDor.userManager.user?.surname == getString(R.string.placeholder_surName)) {
                cyvoDor.userManager.user?.givenName
            } else {
                cyvoDor.userManager.user?.givenName + " " +
                cyvoDor.userManager.user?.surname

            }

        return name + " ► " + safetyCircleNames(trip)
    }

    /**
     * Returns "" for null, otherwise formats the distance with the short miles label passed to the
     * helper.
     */
    private fun toDistanceString(distance: Double?, context: Context): String {
        if (distance == null) {
            return ""
        }
        return UnitsFormatHelper.toDistanceString(distance.toDouble(), context.getString(R.string.miles_short), context)
    }

    private fun toElevString(elev: Double?, context: Context): String {
        if (elev == null) {
            return ""
        }
        return UnitsFormatHelper.toElevString(elev.toDouble(), context)
    }

    /**
     * A trip with no end date shows only its start date; otherwise the helper formats the
     * start-to-end range.
     */
    private fun toDateRangeString(trip: TripData, context: Context): String {
        if (trip.endDate == null) {
            return UnitsFormatHelper.toDateString(trip.startDate, context)
        }
        return UnitsFormatHelper.toDateRangeString(trip.startDate, trip.endDate!!, context)
    }

    private fun toDateDurationString(trip: TripData, context: Context): String {
        return UnitsFormatHelper.toDateString(trip.startDate, context) +
                ", " + UnitsFormatHelper.toDurationString(trip.durationInMilis)
    }

    /**
     * The notes section is shown only for a non-null, non-empty message and is hidden otherwise.
     */
    private fun fillInNotes(trip: TripData) {
        if (trip.cairnMessage != null && trip.cairnMessage != "") {
            findViewById<TextView>(R.id.notesBody).text = trip.cairnMessage
            findViewById<LinearLayout>(R.id.notesLayout).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.notesLayout).visibility = View.GONE
        }
    }

    /**
     * Joins contact names with ", " and puts no separator after the last one, so names A, B, C
     * give "A, B, C". Null contacts and an empty list both return "".
     */
    private fun safetyCircleNames(trip: TripData): String {
        var path = ""
        val contacts = trip.safetyContacts ?: return path

        for (i in contacts.indices) {
            val contact = contacts[i]
            path += contact.name
            if (i < contacts.size - 1) {
                path += ", "
            }
        }
        return path
    }

    /**
     * Adds a circle layer with radius 5 and a 1-pixel stroke. When the anchor layer is absent from
     * the style, the layer is appended on top instead of failing.
     */
    internal fun addSafetyDotsStyleLayer(
        style: Style,
        layerID: String,
        sourceID: String,
        dotColor: Int,
        strokeColor: Int,
        layerToPlaceAbove: String
    ) {

        val safetyDotsLayer = CircleLayer(layerID, sourceID)

        // The anchor is looked up first because addLayerAbove needs that layer to exist.
        val iconLayerAbove = style.getLayer(layerToPlaceAbove)

        val safetyDotsLayerWithProps = safetyDotsLayer.withProperties(
            circleRadius(5f),
            circleOpacity(1.0f),
            circleStrokeColor(strokeColor),
            circleStrokeWidth(1.0f),
            circleStrokeOpacity(1.0f),
            circleColor(dotColor)
        )

        if (iconLayerAbove == null) {
            style.addLayer(safetyDotsLayerWithProps)
        } else {
            style.addLayerAbove(safetyDotsLayerWithProps, layerToPlaceAbove)
        }
    }

    /**
     * Adds a line layer with round caps and joins, using the same missing-anchor fallback as the
     * dot layers.
     */
    internal fun addLinesLayer(
        style: Style,
        layerID: String,
        sourceID: String,
        lineWidth: Float,
        lineColor: Int,
        layerToPlaceAbove: String
    ) {
        val iconLayerAbove = style.getLayer(layerToPlaceAbove)

        val safetyLinesLayer = LineLayer(layerID, sourceID).withProperties(
            lineCap(Property.LINE_CAP_ROUND),
            lineJoin(Property.LINE_JOIN_ROUND),
            lineWidth(lineWidth),
            lineColor(lineColor)
        )

        if (iconLayerAbove == null) {
            style.addLayer(safetyLinesLayer)
        } else {
            style.addLayerAbove(safetyLinesLayer, layerToPlaceAbove)
        }
    }

    /**
     * Same as addSafetyDotsStyleLayer except for the 2-pixel stroke, which sets the start and end
     * markers apart from the route dots.
     */
    internal fun addDotLayer(
        style: Style,
        dotColor: Int,
        strokeColor: Int,
        layerID: String,
        sourceID: String,
        layerToPlaceAbove: String
    ) {
        val safetyStartDotLayer = CircleLayer(layerID, sourceID)

        val iconLayerAbove = style.getLayer(layerToPlaceAbove)

        if (iconLayerAbove == null) {
            style.addLayer(
                safetyStartDotLayer.withProperties(
                    circleRadius(5.0f),
                    circleOpacity(1.0f),
                    circleStrokeColor(strokeColor),
                    circleStrokeWidth(2.0f),
                    circleStrokeOpacity(1.0f),
                    circleColor(dotColor)
                )
            )
        } else {
            style.addLayerAbove(
                safetyStartDotLayer.withProperties(
                    circleRadius(5.0f),
                    circleOpacity(1.0f),
                    circleStrokeColor(strokeColor),
                    circleStrokeWidth(2.0f),
                    circleStrokeOpacity(1.0f),
                    circleColor(dotColor)
                ), layerToPlaceAbove
            )
        }
    }

    /**
     * Builds the route collection with the flag set to true; the source is created once under
     * trackSourceID and updated in place on later calls.
     */
    fun addTrackLinesSource(style: Style, points: TripPointSource) {
        val collection = TripPointUtil.getFeatureCollection(points, true)

        if (this.trackLinesGeoJsonSource == null) {
            val newSource = GeoJsonSource(trackSourceID, collection)
            trackLinesGeoJsonSource = newSource
            style.addSource(newSource);
        } else {
            this.trackLinesGeoJsonSource?.setGeoJson(collection);
        }
    }

    /**
     * Creates or updates the start and end sources under the IDs the dot layers use.
     */
    internal fun addTrackStartEndDotsSource(style: Style, points: TripPointSource) {
        this.addStartDotSource(style, points, "start-dot-sourceID")
        this.addEndDotSource(style, points, "end-dot-sourceID")
    }

    /**
     * Identical to the track variant, so both trip types share startDotGeoJsonSource and
     * endDotGeoJsonSource.
     */
    internal fun addSafetyStartEndDotsSource(style: Style, points: TripPointSource) {
        this.addStartDotSource(style, points, "start-dot-sourceID")
        this.addEndDotSource(style, points, "end-dot-sourceID")
    }

    /**
     * The same feature collection feeds two sources, one read by the circle layer and one by the
     * line layers, so dots and lines always show the same points.
     */
    internal fun addSafetySources(style: Style, points: TripPointSource) {

        val collection = TripPointUtil.getFeatureCollection(points, false)

        if (this.safetyDotsGeoJsonSource == null) {
            val newSource = GeoJsonSource(safetyDotsSourceID, collection)
            safetyDotsGeoJsonSource = newSource
            style.addSource(newSource);
        } else {
            // One or both layers may exist, update with new data
            this.safetyDotsGeoJsonSource?.setGeoJson(collection);
        }

        if (this.safetyLinesGeoJsonSource == null) {
            val newSource = GeoJsonSource(safetyLinesSourceID, collection)
            safetyLinesGeoJsonSource = newSource
            style.addSource(newSource);
        } else {
            // One or both layers may exist, update with new data
            this.safetyLinesGeoJsonSource?.setGeoJson(collection);
        }
    }

    /**
     * Only the first point goes into the start source; the source is added once and later calls
     * replace its data.
     */
    private fun addStartDotSource(style: Style, points: TripPointSource, sourceID: String) {
        val firstPointGeoJson = TripPointUtil.getFirstPointFeatureCollection(points)

        if (this.startDotGeoJsonSource == null) {
            val newSource = GeoJsonSource(sourceID, firstPointGeoJson)
            startDotGeoJsonSource = newSource
            style.addSource(newSource);
        } else {
            this.startDotGeoJsonSource?.setGeoJson(firstPointGeoJson);
        }
    }

    /**
     * Only the last point goes into the end source, using the same create-or-update rule as the
     * start dot.
     */
    private fun addEndDotSource(style: Style, points: TripPointSource, sourceID: String) {
        val lastPointGeoJson = TripPointUtil.getLastPointFeatureCollection(points)

        if (this.endDotGeoJsonSource == null) {
            val newSource = GeoJsonSource(sourceID, lastPointGeoJson)
            endDotGeoJsonSource = newSource
            style.addSource(newSource);
        } else {
            this.endDotGeoJsonSource?.setGeoJson(lastPointGeoJson);
        }
    }

    /**
     * Tracks get no pin. For notifications, the star image is added under "wp_star", replacing any
     * image already under that name, and a symbol labelled with the destination is created once
     * the style is loaded.
     */
    fun addDestinationPin(mapboxMap: MapboxMap, latLng: LatLng) {

        if (trip?.isTrack ?: false) {
            return
        }

        val destName = trip?.destination

        mapboxMap.getStyle(Style.OnStyleLoaded {
            // A new SymbolManager is built on every call, each bound to the currently loaded
            // style.
            val symbolManager = SymbolManager(findViewById<MapView>(R.id.mapView), mapboxMap, it)
            symbolManager.iconAllowOverlap = true

            // Add or replace the icon
            it.addImage(
                "wp_star",
                BitmapFactory.decodeResource(this.resources, R.drawable.wp_star)
            )

            // Create symbol
            symbolManager.create(
                SymbolOptions()
                    .withLatLng(latLng)
                    .withTextField(destName)
                    .withTextColor("#575553")
                    .withTextSize(12.0f)
                    .withTextHaloColor("#ffffff")
                    .withTextHaloWidth(1.5f)
                    .withTextHaloBlur(1.0f)
                    .withTextOffset(arrayOf(0.0f, 0.8f))
                    .withIconImage("wp_star")
            )
        })
    }

    /**
     * Stores the points for GPX export and then waits for both the map and its style before
     * touching sources. Tracks fill the track line source; everything else, including a null trip,
     * fills the safety dot and line sources. Both paths then update the start and end dots.
     */
    fun addTripPoints(points: TripPointSource) {
        sourceTripPoints = points

        val mapView = findViewById<MapView>(R.id.mapView)
        mapView.apply {
            getMapAsync { mapboxMap ->
                mapboxMap.getStyle(Style.OnStyleLoaded {
                    val trip = trip

                    if (trip?.isTrack ?: false) {
                        this@TripDetailsActivity.addTrackLinesSource(it, points)
                        this@TripDetailsActivity.addTrackStartEndDotsSource(it, points)
                    } else {
                        this@TripDetailsActivity.addSafetySources(it, points)
                        this@TripDetailsActivity.addSafetyStartEndDotsSource(it, points)
                    }
                })
            }
        }
    }

    /**
     * Points delivered for any other tripId are ignored; matching ones are posted to the main
     * thread, where the view and map calls run.
     */
    override fun onGotTripPoints(tripId: String, points: TripPointSource) {
        if (trip?.tripId == tripId) {
            doOnMain {
                addTripPoints(points)
            }
        }
    }

    /**
     * The MapView must receive onCreate before getMapAsync; the rest of the setup runs only when
     * the map is ready.
     */
    private fun setUpMap(savedInstanceState: Bundle?) {
        findViewById<MapView>(R.id.mapView).apply {
            this.onCreate(savedInstanceState)

            getMapAsync { mapboxMap ->
                this@TripDetailsActivity.mapboxMap = mapboxMap

                mapboxMap.setStyle(MapVersion.currentTopo.toStyleUri(this@TripDetailsActivity))

                mapboxMap.uiSettings.isRotateGesturesEnabled = false

                // Set only when both latitude and longitude are present; it is also the fallback
                // camera target below.
                var destinationCoordinate: LatLng? = null

                trip?.latitude?.let { latitude ->
                    trip?.longitude?.let { longitude ->
                        destinationCoordinate = LatLng(latitude.toDouble(), longitude.toDouble())
                        addDestinationPin(mapboxMap, destinationCoordinate!!)
                    }
                }

                // Without simplePoints nothing beyond the destination pin is drawn, and this
                // callback neither adds layers nor loads trip points.
                val simplePoints = trip?.simplePoints ?: return@getMapAsync

                // When range or center has one entry or none, there are no usable bounds, so the
                // camera just centres on the destination (if any) at zoom 14.
                if (simplePoints.range.size <= 1 || simplePoints.center.size <= 1) {
                    destinationCoordinate?.let { moveMapToCairnDestination(it, mapboxMap); }
                    return@getMapAsync
                }

                val orangeColor = ContextCompat.getColor(this@TripDetailsActivity, R.color.cairnOrange)
                val whiteColor = ContextCompat.getColor(this@TripDetailsActivity, R.color.cairnWhite)
                val greenColor = ContextCompat.getColor(this@TripDetailsActivity, R.color.cairnGreen)
                val colorOrange = ContextCompat.getColor(this@TripDetailsActivity, R.color.cairnOrange)

                val bounds = simplePoints.getBounds()

                // Caps zoom during the ease so that tight bounds stop at 16. For example, a short
                // walk whose bounds would fit at zoom 19 lands at 16, with 100 pixels of padding
                // and a 10 ms ease. When the ease finishes or is cancelled, the cap returns to
                // maxZoomLevel.
                mapboxMap.setMaxZoomPreference(16.0)

                mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100), 10,
                    OnFinishedOrCancel { mapboxMap.setMaxZoomPreference(maxZoomLevel) }
                )

                // Layers are added inside the style callback because they need the loaded style.
                // Each one goes directly above its named anchor, so several layers anchored to
                // "active_track" stack with later ones just above it and below earlier ones. Each
                // white stroke is added before its colored line so the line sits on top.
                mapboxMap.getStyle(Style.OnStyleLoaded { style ->
                    val trip = trip ?: return@OnStyleLoaded;

                    addDotLayer(
                        style,
                        greenColor,
                        whiteColor,
                        "safety-start-dot-layer-id",
                        "start-dot-sourceID",
                        layerToPlaceAbove = "active_track"
                    )
                    addDotLayer(
                        style,
                        colorOrange,
                        whiteColor,
                        "safety-end-dot-layer-id",
                        "end-dot-sourceID",
                        layerToPlaceAbove = "active_track"
                    )

                    // Loads this trip's points from the trip manager; addTripPoints creates the
                    // sources these layers refer to by ID once the style is ready.
                    addTripPoints(cyvoDor.tripManager.getTripPoints(trip))

                    // The wider white line under the 3-pixel orange track line forms its outline.
                    addLinesLayer(
                        style,
                        "stroke" + "track-id",
                        trackSourceID,
                        4.0f,
                        whiteColor,
                        layerToPlaceAbove = "active_track"
                    )
                    addLinesLayer(
                        style,
                        "track-id",
                        trackSourceID,
                        3.0f,
                        orangeColor,
                        layerToPlaceAbove = "stroke" + "track-id"
                    )

                    addLinesLayer(
                        style,
                        "stroke" + "safety-lines-layer-id",
                        safetyLinesSourceID,
                        4.0f,
                        whiteColor,
                        layerToPlaceAbove = "active_track"
                    )
                    // Safety dots are anchored above the white safety stroke, and the orange
                    // safety line is then anchored above the dots, so the line draws over them.
                    addSafetyDotsStyleLayer(
                        style,
                        "safety-dot-layer-id",
                        safetyDotsSourceID,
                        orangeColor,
                        whiteColor,
                        layerToPlaceAbove = "stroke" + "safety-lines-layer-id"
                    )
                    addLinesLayer(
                        style,
                        "safety-lines-layer-id",
                        safetyLinesSourceID,
                        3.0f,
                        orangeColor,
                        layerToPlaceAbove = "safety-dot-layer-id"
                    )

                })
            }
        }
    }

    /**
     * Jumps the camera to the destination at zoom 14 without animation.
     */
    internal fun moveMapToCairnDestination(destinationCoordinate: LatLng, mapboxMap: MapboxMap) {
        val zoomLevel = 14.0

        val position = CameraPosition.Builder()
            .target(destinationCoordinate)
            .zoom(zoomLevel)
            .build()
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position))
    }

    /**
     * Builds the popup text as each contact's name, a newline and their email, with only the name
     * set in the bold font. A blank line separates entries and none follows the last, so two
     * contacts give "name\nemail\n\nname\nemail". Null contacts clear the field.
     */
    private fun formatPopupContactNames(trip: TripData) {
        if (trip.safetyContacts == null) {
            findViewById<TextView>(R.id.contactFullDetails).text = ""
        }

        trip.safetyContacts?.let { contacts ->
            val nameEmailsBuilder = SpannableStringBuilder("")
            var i = 0
            for (recipient in contacts) {
                val spanText = SpannableStringBuilder(recipient.name + "\n" + recipient.email)
                val typeface = ResourcesCompat.getFont(this, R.font.nexa_bold)

                spanText.setSpan(CustomTypefaceSpan(typeface), 0, recipient.name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                nameEmailsBuilder.append(spanText)

                i += 1
                // The counter tells the last contact apart so that no separator is added after it.
                if (i != contacts.size) {
                    nameEmailsBuilder.append("\n\n")
                }
            }

            findViewById<TextView>(R.id.contactFullDetails).text = nameEmailsBuilder
        }
    }

    /**
     * Hides the dimming overlay and the contact box that onClickSafetyCircle shows.
     */
    fun onClickCancelContactDetails(view: View) {
        findViewById<ImageView>(R.id.cancelContactDetails).visibility = View.GONE

        findViewById<LinearLayout>(R.id.contactDetailsBox).visibility = View.GONE
    }

    /**
     * Tracks get the track menu; every other trip, including a null trip, gets the notification
     * menu.
     */
    fun onClickMenuButton(view: View) {
        if (trip?.tripType == TripType.Track) {
            showTrackMenu(view)
        } else {
            showNotificationCairnMenu(view)
        }
    }

    /**
     * The overlay fades to half opacity behind the fully opaque contact box.
     */
    private fun onClickSafetyCircle() {
        animateIn(findViewById(R.id.cancelContactDetails), 0.5)

        animateIn(findViewById(R.id.contactDetailsBox), 1.0)
    }

    /**
     * Starts the view transparent but visible and fades it in over 250 ms. The end listener
     * reapplies the final visibility and alpha, so they hold even when the animation ends early.
     */
    private fun animateIn(view: View, alpha: Double) {
        view.alpha = 0f
        view.visibility = View.VISIBLE

        view.animate()?.setDuration(250)?.alpha(alpha.toFloat())
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    view.visibility = View.VISIBLE
                    view.alpha = alpha.toFloat()
                }
            })
    }

    /**
     * Edit captures the current trip as stableTrip, so the edits apply to the trip shown when the
     * item was tapped; a null result from the dialog is ignored.
     */
    private fun showTrackMenu(view: View) {
        val popup = PopupMenu(this, view)
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_edit -> {
                    trip?.let { stableTrip ->
                        getEditTripDialog()?.showEdit(this, stableTrip) { edits ->
                            if (edits != null) {
                                cyvoDor.tripManager.editTrip(stableTrip, edits)
                            }
                        }
                    }
                    true
                }
                // Delete is confirmed through a dialog before anything is removed.
                R.id.action_delete -> {
                    promptDeleteTrip(
                        R.string.dialog_delete_track_title,
                        R.string.dialog_delete_track_message
                    )
                    true
                }
                R.id.action_export -> {
                    exportGPX()
                    true
                }
                else -> false
            }
        }

        val inflater = popup.menuInflater
        inflater.inflate(R.menu.track_menu, popup.menu)

        // Uses reflection on PopupMenu's internal popup to force menu icons to show; any exception
        // is swallowed, and the finally block shows the popup either way.
        try {
            val fieldMPopup = PopupMenu::class.java.getDeclaredField("mPopup")
            fieldMPopup.isAccessible = true
            val mPopup = fieldMPopup.get(popup)
            mPopup.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                .invoke(mPopup, true)
        } catch (e: Exception) {
        } finally {
            popup.show()
        }
    }

    /**
     * Same as the track menu, plus a share item, with delete hidden when this trip is the active
     * cairn.
     */
    fun showNotificationCairnMenu(view: View) {
        val popup = PopupMenu(this, view)
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_share -> {
                    shareCairn()
                    true
                }
                R.id.action_edit -> {
                    trip?.let { stableTrip ->
                        getEditTripDialog()?.showEdit(this, stableTrip) { edits ->
                            if (edits != null) {
                                cyvoDor.tripManager.editTrip(stableTrip, edits)
                            }
                        }
                    }
                    true
                }
                R.id.action_delete -> {
                    promptDeleteTrip(
                        R.string.dialog_delete_notif_title,
                        R.string.dialog_delete_notif_message
                    )
                    true
                }
                R.id.action_export -> {
                    exportGPX()
                    true
                }
                else -> false
            }
        }

        val inflater = popup.menuInflater
        inflater.inflate(R.menu.notification_cairn_menu, popup.menu)

        try {
            val fieldMPopup = PopupMenu::class.java.getDeclaredField("mPopup")
            fieldMPopup.isAccessible = true
            val mPopup = fieldMPopup[popup]
            mPopup.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                .invoke(mPopup, true)
        } catch (e: Exception) {
        } finally {
            // The active cairn can't be deleted from here
            cyvoDor.activeCairn?.let { activeCairn ->
                if (activeCairn.cairnID == trip?.tripId) {
                    popup.menu.findItem(R.id.action_delete).isVisible = false
                }
            }
            popup.show()
        }
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Shows the custom alert layout with its third button hidden. Confirming deletes the shared
     * trip if there is one, dismisses the dialog and finishes the activity; cancelling only
     * dismisses.
     */
    internal fun promptDeleteTrip(title: Int, message: Int) {
        val cairnDialog = Dialog(this)
        cairnDialog.setContentView(R.layout.cairn_alert_layout)

        cairnDialog.findViewById<TextView>(R.id.title).setText(title)
        cairnDialog.findViewById<TextView>(R.id.message).setText(message)

        cairnDialog.findViewById<Button>(R.id.button1).setText(R.string.button_delete_trip)

        cairnDialog.findViewById<Button>(R.id.button1).setOnClickListener {
            trip?.let {
                cyvoDor.tripManager.deleteTrip(it)
            }

            cairnDialog.dismiss()
            finish()
        }
        val button2 = cairnDialog.findViewById<Button>(R.id.button2)
        button2.setText(R.string.dialog_cancel)
        button2.setOnClickListener {
            cairnDialog.dismiss()
        }

        cairnDialog.findViewById<LinearLayout>(R.id.button3Layout).visibility = View.GONE

        cairnDialog.show()
    }

    /**
     * Fills the destination and url placeholders of the sharing string and opens a chooser with no
     * title; nothing happens when there is no trip.
     */
    internal fun shareCairn() {
        val trip = trip ?: return;

        val destinationName = trip.displayName
        val shareURL = trip.getShareURL(this)

        val shareSentence =
            Phrase.from(resources, R.string.sharing)
                .put("destination", destinationName)
                .put("url", shareURL)
                .format2()

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareSentence.toString())
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, destinationName)
        shareIntent.type = "text/plain"

        startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * Writes into exporstDir under the given name, so a second export with the same safe name
     * replaces the earlier file.
     */
    private fun saveToExportFile(fileName: String, content: String): File {
        val file = File(this.exporstDir, fileName)
        saveToFile(content, file)
        return file
    }

    /**
     * createNewFile does nothing when the file already exists, and FileOutputStream truncates it
     * before writing. Closing the OutputStreamWriter flushes its buffered characters, and use
     * closes the stream even if writing throws.
     */
    private fun saveToFile(content: String, file: File) {
        file.createNewFile()
        val writer = FileOutputStream(file)
        writer.use {
            val outputStreamWriter = OutputStreamWriter(it)
            outputStreamWriter.write(content)
            outputStreamWriter.close()
        }
    }

    /**
     * Replaces every character except ASCII letters, digits and '-' with '_', so "Mt. Hood #2"
     * becomes "Mt__Hood__2" and accented letters are replaced too.
     */
    private fun safeName(input: String): String {
        return input.replace(Regex("[^a-zA-Z0-9\\-]"), "_")
    }

    /**
     * A null or empty display name falls back to "Cairn route". Only points already passed to
     * addTripPoints are exported; the file is saved, wrapped in a content URI and offered through
     * a chooser.
     */
    internal fun exportGPX() {
        val displayName = trip?.displayName ?: "Cairn route"
        val destinationName = if (displayName.isEmpty()) "Cairn route" else displayName
        val safeDestName = safeName(destinationName)
        val fileName = "$safeDestName.gpx"
        val xml = GpxOutput.toGPX(destinationName, sourceTripPoints)

        val exportSentence =
            Phrase.from(resources, R.string.gpx_export_message)
                .put("destination", destinationName)
                .format2()

        val file = saveToExportFile(fileName, xml)

        // The authority string must match the app's FileProvider configuration, or getUriForFile
        // throws for this file.
        val uri = FileProvider.getUriForFile(this, "com.cyvodor.cairn.fileprovider", file)

        val textIntent = Intent(Intent.ACTION_SEND)
        textIntent.type = "application/gpx+xml"
        textIntent.putExtra(Intent.EXTRA_STREAM, uri)
        textIntent.putExtra(Intent.EXTRA_SUBJECT, destinationName)
        textIntent.putExtra(Intent.EXTRA_TEXT, exportSentence)

        if (shareActionProvider != null) {
            shareActionProvider!!.setShareIntent(textIntent)
        }

        startActivity(Intent.createChooser(textIntent, "Share GPX file"))
    }

    /**
     * The MapView must receive each lifecycle event in step with the activity.
     */
    override fun onStart() {
        super.onStart()
        findViewById<MapView>(R.id.mapView).onStart()
    }

    /**
     * Registers for point delivery and for changes to the current trip; onPause undoes both, so
     * callbacks arrive only while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()

        cyvoDor.tripManager.setTripPointsDelegate(this)
        trip?.let {
            cyvoDor.tripManager.listenForChangesTo(it, this)
        }
    }

    override fun onStop() {
        super.onStop()
        findViewById<MapView>(R.id.mapView).onStop()
    }

    /**
     * Stops listening to the same shared trip that onResume registered, so a trip replaced in
     * between is the one unregistered.
     */
    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()
        trip?.let {
            cyvoDor.tripManager.stopListeningForChangesTo(it, this)
        }
        cyvoDor.tripManager.clearTripPointsDelegate()
    }

    /**
     * Lets the MapView release memory when the system asks.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<MapView>(R.id.mapView).onLowMemory()
    }

    /**
     * The last lifecycle call the MapView receives.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView).onDestroy()
    }

}
