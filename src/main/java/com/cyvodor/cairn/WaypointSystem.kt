/*
 * Keeps the map's waypoint markers in step with the current selection, the navigation destination,
 * named custom pins such as the car and dropped pin, and trail points loaded from TrailDB for the
 * visible region. Every change to those goes through updateAnnotations, which diffs the wanted
 * waypoint set against the markers already shown and adds new markers in one batch. Setting
 * selected also pushes the waypoint to routeSystem.destination and notifies listeners. Until
 * getMapAsync delivers the map, updateAnnotations returns early, so the init callback runs it once
 * the map exists and then loads trail points.
 */
package com.cyvodor.cairn

import android.content.Context
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.database.model.WtaPointLink
import com.cyvodor.cairn.traildb.TrailDB
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.expandedByPercent
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap

open class WaypointSystem(val context: Context,
		val mapView: MapView, val routeSystem: RouteSystem, val trailDB: TrailDB) {

	companion object {
		/** At zoom levels >= MAX_ZOOM_LEVEL, we'll start rendering local trails
		 */
		const val MAX_ZOOM_LEVEL = 10.0
		private const val WAYPOINT_SYSTEM_KEY = "WaypointSystem"
		const val MAX_ANNOTATIONS = 50

		private const val CAR = "car"
		private const val DROPPED_PIN = "pin"

		/**
		 * A zero-size box at 0,0 used as "nothing loaded", so the next zoomed-in region change
		 * queries TrailDB again.
		 */
		private val EMPTY_BOUNDS = LatLngBounds.from(0.0, 0.0, 0.0, 0.0)
	}

	/**
	 * Each coordinate gets five decimals, e.g. 47.123456 and -121.5 give "47.12346,-121.50000".
	 */
	fun formatLatLng(lat: Double, lng: Double) =
		String.format("%.5f", lat) + "," + String.format("%.5f", lng)
	fun formatLatLng(latLng: LatLng) = formatLatLng(latLng.latitude, latLng.longitude)
	fun formatLatLng(waypoint: Waypoint) = formatLatLng(waypoint.lat, waypoint.lng)


	fun logSelection() {
	}
	/**
	 * Logs only when a waypoint is already selected; the fields in the message describe that
	 * current selection (from), not the argument. onMarkerClick assigns selected first, so there
	 * both are the same waypoint.
	 */
	fun logWaypointSelected(waypoint: Waypoint)
	{
		mapView.context.cyvoDor.let {c ->
			_selected?.also { from ->
				c.logEvent("Waypoint Selected", waypoint.regionname ?: "",
					"${from.lat},${from.lng}/${from.name}")

				var fromType = if (from.isArea) "area"
					else if (from.isUserLocation) "user location"
					else if (from.isInDatabase) "trail db"
					else if (from.name == "This spot") "this spot"
					else "other"

				// Whether the selected waypoint is the cairn destination
				var desc = waypoint.name + ", " + waypoint.regionname + if (_cairnDestination == from) {
						"/Cairn"
					} else if (_cairnDestination != null) {
						"/NotCairn"
					} else {
						"/NoCairn"
					}

				// Details about route status
				desc += if (routeSystem.onTrail) {
					"/OnTrail"
				} else {
					"/OffTrail"
				}


				// A route with a known path is labelled KnownRoute even when it is short; only
				// routes without one are split by totalCrowFliesDistance below 100.
				desc += routeSystem.route?.let {
					when {
						it.knownPath != null -> "/KnownRoute"
						it.totalCrowFliesDistance < 100 -> "/CloseTo"
						else ->"/CrowFlies"
					}
				} ?: "/NoRoute"



				// to type
				desc += when {
					from.isArea -> "/Area"
					from.isUserLocation -> "/UserLoc"
					from.isInDatabase -> "/TrailDB_"+from.type
					from.name == "This spot" -> "/PinDrop"
					else -> "/Other"
				}


				routeSystem.origin?.let { origin ->
					desc = if (routeSystem.onTrail)
						desc + "/from user ${origin.coordinate?.latitude ?: 0.0},${origin.coordinate?.longitude ?: 0.0}"
					else
						desc + "/from ${origin.name ?: "Unknown"}"
				}

				c.logEvent("Waypoint Selected Info", fromType, desc)

			}
		}
	}

	private val iconFactory = IconFactory.getInstance(context)

	var mapboxMap: MapboxMap? = null
	private var _selected: Waypoint? = null
	private var _cairnDestination: Waypoint? = null
	/**
	 * Keyed by names such as CAR and DROPPED_PIN; a null value means the pin is cleared and gets
	 * no marker.
	 */
	private val _customWaypoints = mutableMapOf<String, Waypoint?>()
	private val _previousCustomWaypoints = mutableMapOf<String, Waypoint?>()
	/***
	 * Change listeners are triggered after the selected waypoint is changed.
	 */
	open var changeListeners = mutableListOf<(Waypoint?) -> Unit>()


	/**
	 * Keyed by the waypoint id narrowed to Int, so two waypoints whose ids share the same Int
	 * value share one slot.
	 */
	private val waypointIdToAnnotation = mutableMapOf<Int, WaypointAnnotation>()
	private var visibleTrailWaypoints = listOf<Waypoint>()
	private var visibleWaypoints = mutableSetOf<Waypoint>()

	open fun revertDroppedPin() = revertCustom(DROPPED_PIN)

	open fun revertCustom(name: String) = setCustom(name, _previousCustomWaypoints[name])

	open var droppedPin: Waypoint?
		get() = getCustom(DROPPED_PIN)
		set(value) = setCustom(DROPPED_PIN, value)

	open var car: Waypoint?
		get() = getCustom(CAR)
		set(value) = setCustom(CAR, value)

	val selectedWTALinks: List<WtaPointLink>
		get() =
			selected?.id?.let { trailDB.getWTALinks(it) } ?: listOf()

	/**
	 * Only trail waypoints are matched, so clicks on selection, destination or custom markers
	 * select nothing but still return true. Returning false when selection is disabled lets the
	 * map handle the click itself.
	 */
	internal fun onMarkerClick(marker: Marker): Boolean {
		/** If selectionEnabled is false, marker clicks are not handled. Otherwise
		 * clicking a marker selects its waypoint.
		 */
		if (!selectionEnabled)
			return false
		visibleTrailWaypoints.forEach { p ->
			val annotation = waypointIdToAnnotation[p.id.toInt()]
			if (annotation != null && (annotation.marker?.id == marker.id)) {
				selected = p
				logWaypointSelected(p)
			}
		}
		return true
	}

	private fun getVisibleAnnotationFor(waypoint: Waypoint?): WaypointAnnotation? {
		if (waypoint == null)
			return null
		return waypointIdToAnnotation[waypoint.id.toInt()]
	}

	open fun onSelectionChange(listener: ((Waypoint?) -> Unit)) {
		changeListeners.add(listener)
	}

	open var selected: Waypoint?
		get() = _selected
		set(value) {
			if (_selected != value) {
				_selected?.also { _prevSelected = it }
				getVisibleAnnotationFor(_selected)?.also {
					it.selected = false
				}
				// _selected is set before updateAnnotations so a waypoint with no marker yet gets
				// one created already flagged as selected.
				_selected = value
				getVisibleAnnotationFor(_selected)?.also {
					it.selected = true
				}

				routeSystem.destination = _selected
				changeListeners.forEach { c -> c(_selected) }
				updateAnnotations()
				saveToDefaults()
				logSelection()
			}
		}

	open var cairnDestination: Waypoint?
		get() = _cairnDestination
		set(value) {
			if (_cairnDestination != value) {
				getVisibleAnnotationFor(_cairnDestination)?.also {
					it.cairnDestination = false
				}
				_cairnDestination = value
				getVisibleAnnotationFor(_cairnDestination)?.also {
					it.cairnDestination = true
				}
				updateAnnotations()
				saveToDefaults()
			}
		}

	open fun getCustom(name: String): Waypoint? = _customWaypoints[name]

	/**
	 * The old value is saved only on a real change, so calling revertCustom twice swaps back: A
	 * set to B, revert gives A and saves B, a second revert gives B.
	 */
	open fun setCustom(name: String, value: Waypoint?) {
		if (_customWaypoints[name] != value) {
			_previousCustomWaypoints[name] = _customWaypoints[name]
			_customWaypoints[name] = value
			updateAnnotations()
			saveToDefaults()
		}
	}

	open fun clearCustom(name: String) {
		setCustom(name, null)
	}

	open val hasSelected: Boolean
		get() = _selected != null


	open fun loadFromDefaults(): Waypoint? {
		return null
	}
	open fun saveToDefaults() {

	}

	var selectionEnabled = true

	private var _prevSelected: Waypoint? = null

	private var _loadedBounds = EMPTY_BOUNDS

	open fun onMapRegionChange() {
		val map = mapboxMap ?: return
		val zoomLevel = map.cameraPosition?.zoom ?: 0.0;
		// Below zoom 10 the trail points are dropped and the loaded bounds reset, so zooming back
		// in always queries again.
		if (zoomLevel < MAX_ZOOM_LEVEL) {
			if (visibleTrailWaypoints.isNotEmpty()) {
				visibleTrailWaypoints = listOf()
				updateAnnotations()
			}
			_loadedBounds = EMPTY_BOUNDS
			return
		}

		val newBounds = mapboxMap?.projection?.visibleRegion?.latLngBounds ?: return

		// The query covers the visible region plus a 30 percent buffer, so small pans inside that
		// buffer need no new query.
		if (!_loadedBounds.contains(newBounds)) {
			val boundsWithBuffer = newBounds.expandedByPercent(30.0);
			visibleTrailWaypoints =
				trailDB.findPointsInBounds(boundsWithBuffer, 1, MAX_ANNOTATIONS)
			_loadedBounds = boundsWithBuffer;
			updateAnnotations()
		}

		// if the buffered query hit the limit, reload using only the visible bounds
		if (visibleTrailWaypoints.count() >= MAX_ANNOTATIONS) {
			visibleTrailWaypoints = trailDB.findPointsInBounds(newBounds, 1, MAX_ANNOTATIONS)
			_loadedBounds = newBounds;
			updateAnnotations()
		}
	}

	/**
	 * For example, shown {A, B} and wanted {B, C} removes A's marker and adds only C's. Selection,
	 * destination and custom pins are always kept, even when outside the loaded trail points.
	 */
	private fun updateAnnotations() {
		if (mapboxMap == null) return
		// 1. what will we be displaying
		val desiredVisible = mutableSetOf<Waypoint>()
		desiredVisible.addAll(visibleTrailWaypoints)
		cairnDestination?.also { desiredVisible.add(it) }
		_customWaypoints.forEach{  it.value?.also { wpt -> desiredVisible.add(wpt) }}
		selected?.also{ desiredVisible.add(it)}

		// 2. what must we remove and add
		val toRemove = visibleWaypoints - desiredVisible
		var toAdd = desiredVisible - visibleWaypoints

		// Remove existing
		toRemove.forEach {
			waypointIdToAnnotation[it.id.toInt()]?.also {
				it.remove()
			}
			waypointIdToAnnotation.remove(it.id.toInt())
		}

		val annotationOptions = ArrayList<MarkerOptions>()
		val createdAnnotations = ArrayList<WaypointAnnotation>()

		// create the ones we must

		toAdd.forEach { wpt ->
			val a = WaypointAnnotation(
					wpt,context,iconFactory)
			createdAnnotations.add(a)
			// The flags are set before markerOptions is read so the new marker is drawn in its
			// selected or destination state.
			a.selected = wpt == this.selected
			a.cairnDestination = wpt == this.cairnDestination

			annotationOptions.add(a.markerOptions)
			waypointIdToAnnotation[wpt.id.toInt()]= a
		}

		// Add markers to the map in one batch
		val mapboxMarkers = mapboxMap?.addMarkers(annotationOptions)

		// Assign created markers to their corresponding annotations
		mapboxMarkers?.forEachIndexed { index, marker ->
			createdAnnotations[index].marker = marker
		}

		// Waypoints are only counted as visible once the map exists and their markers are added.
		visibleWaypoints = desiredVisible
	}

	init {
		// updateAnnotations runs before onMapRegionChange so markers for selection and pins
		// already set appear even when the map is zoomed out.
		mapView.getMapAsync {
			mapboxMap = it
			mapboxMap?.setOnMarkerClickListener{ marker -> onMarkerClick(marker) }
			updateAnnotations()
			onMapRegionChange()
		}



	}
}
