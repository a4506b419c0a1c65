/*
 * Shows a sliding details panel for the waypoint selected in a WaypointSystem. It fills in the
 * name, subtext, travel-time and elevation stats from a RouteSystem, and offers actions for map
 * download, trip reports, driving directions and notifying contacts. The host calls updateAndShow
 * with fresh systems, which are stored in fields. It then either runs update and slides the panel
 * in, or fades the panel's views and re-runs update as each fade ends. update recounts
 * ctaMenuButtonCount and ctaButtonIntent from the available actions, and setMenuButtonVisibility
 * then shows no button, a single CTAButton bound to one action, or the expandable ImGoingHere
 * menu. Most methods call requireView, so they must run only while the fragment's view exists.
 */
package com.cyvodor.cairn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.cyvodor.cairn.database.model.NearbyWaypoint
import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.models.NotificationCairn
import com.cyvodor.cairn.models.PreStartCairnManager
import com.cyvodor.cairn.traildb.Route
import com.cyvodor.cairn.traildb.TrailStats
import com.cyvodor.cairn.util.CustomTypefaceSpan
import com.cyvodor.cairn.util.Geometry
import com.cyvodor.cairn.util.format2
import com.cyvodor.cairn.util.cyvoDor
import com.cyvodor.cairn.util.htmlToSpanned
import com.google.gson.Gson
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.squareup.phrase.Phrase
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

class WaypointDetailsFragment : Fragment() {

    /**
     * Set by updateAndShow. Its selected waypoint drives the name, icon, menu entries and the
     * destination handed to launched activities.
     */
    var waypointSystem: WaypointSystem? = null
    /**
     * Set by updateAndShow. It supplies the route, origin, destination, stats and time estimates
     * read by update and the subtext builders.
     */
    var routeSystem: RouteSystem? = null
    var activeCairn: NotificationCairn? = null
    /**
     * Assigned in onAttach only when the host context implements the interface. While it is null,
     * the delegate-only clicks do nothing.
     */
    var delegate: WaypointFragmentDelegate? = null
    /**
     * Re-read from the activity on every updateAndShow. When it is null, updateMapDownloadButton
     * treats the area as not downloaded.
     */
    var offlineMapManager: OfflineMapsManager? = null
    /**
     * Names the action the single CTAButton performs. update overwrites it in the order trip
     * reports, driving directions, notify contacts, download map, so the last available action
     * wins. The initial "expand menu" matches no branch of the CTAButton handler.
     */
    var ctaButtonIntent = "expand menu"
    /**
     * Target for the driving directions intent. update sets it to the selection, and the
     * isTrailhead, connnectsToTrailhead and isDroppedPin checks may replace it, for example with
     * the route's found trailhead.
     */
    var directionsWaypoint: Waypoint? = null
    /**
     * Count of available menu actions. update rebuilds it from zero, and setMenuButtonVisibility
     * reads it to choose between zero, one or several.
     */
    var ctaMenuButtonCount = 0

    /**
     * Captures the host as delegate only if it implements WaypointFragmentDelegate; any other host
     * leaves delegate unchanged.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is WaypointFragmentDelegate) {
            this.delegate = context
        }
    }

    /**
     * The cast to a non-null View throws if the root view is null or the id is not found, so every
     * id wired below must exist in the inflated layout.
     */
    fun setOnClickListener(view: View?, resourceId: Int, callback: () -> Unit) {
        (view?.findViewById<View>(resourceId) as View).setOnClickListener { callback() }
    }

    /**
     * Inflates the panel and binds every clickable view. Handlers either tell the delegate,
     * collapse the CTA menu first and then act, or start activities directly. They use
     * requireView, which is valid once this method has returned.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_waypoint_details, container, false)

        // Clearing the selection in the waypoint system is the only close action here. Hiding the
        // panel is left to whoever observes that change.
        setOnClickListener(rootView, R.id.xButton) {
            collapseMenu()
            waypointSystem?.selected = null
        }
        setOnClickListener(rootView, R.id.waypoint) {
            delegate?.waypointFragmentDidClickWaypointIcon(this@WaypointDetailsFragment)
        }
        setOnClickListener(rootView, R.id.downloadMapButton) {
            collapseMenu()
            delegate?.waypointFragmentDidClickMapButton(this@WaypointDetailsFragment)
        }
        setOnClickListener(rootView, R.id.elevationChange) {
            delegate?.waypointFragmentDidClickElevation(this@WaypointDetailsFragment)
        }
        setOnClickListener(rootView, R.id.elevationUpArrow) {
            delegate?.waypointFragmentDidClickElevation(this@WaypointDetailsFragment)
        }
        setOnClickListener(rootView, R.id.downloadMapMenuButton) {
            collapseMenu()
            delegate?.waypointFragmentDidClickMapButton(this@WaypointDetailsFragment)
        }
        setOnClickListener(rootView, R.id.tripReportsButton) {
            collapseMenu()
            launchTripReports()
        }
        // Tapping the subtext opens origin selection, but chooseOriginActivity only acts when
        // several origins, or one origin for a trailhead destination, are available.
        setOnClickListener(rootView, R.id.subtext) {
            chooseOriginActivity()
        }
        setOnClickListener(rootView, R.id.drivingDirectionsButton) {
            collapseMenu()
            launchDrivingDirections()
        }
        // Toggles the expanded menu. If the menu is showing, it collapses. Otherwise the trip
        // reports label is restyled, the menu is shown and the button switches to its selected
        // background. The delegate is notified in both cases.
        setOnClickListener(rootView, R.id.ImGoingHereButton) {
            delegate?.waypointFragmentDidClickGreenButton(this@WaypointDetailsFragment)
            val ctaMenu: LinearLayout = requireView().findViewById(R.id.CTAMenu)
            if (ctaMenu.visibility == View.VISIBLE) {
                collapseMenu()
            } else {
                styleTripReportsButton(requireView().findViewById(R.id.tripReportsButton))
                val ctaMenu: LinearLayout = requireView().findViewById(R.id.CTAMenu)
                ctaMenu.visibility = View.VISIBLE
                val imGoingHere: Button = requireView().findViewById(R.id.ImGoingHereButton)
                imGoingHere.setBackgroundResource(R.drawable.button_waypoint_cta_selected)
            }
        }
        // Dispatches on ctaButtonIntent by exact string match, so these literals must stay
        // identical to those assigned in update. At most one branch runs because each string is
        // distinct.
        setOnClickListener(rootView, R.id.CTAButton) {
            if (ctaButtonIntent == "download map") {
                delegate?.waypointFragmentDidClickMapButton(this@WaypointDetailsFragment)
            }
            if (ctaButtonIntent == "trip reports") {
                launchTripReports()
            }
            if (ctaButtonIntent == "notify contacts") {
                notifyContacts()
            }
            if (ctaButtonIntent == "driving directions") {
                launchDrivingDirections()
            }
        }
        // Collapses the menu before starting the setup flow, so the menu is closed when the user
        // returns.
        setOnClickListener(rootView, R.id.notifyContactsButton) {
            collapseMenu()
            notifyContacts()
        }
        return rootView
    }

    /**
     * Walks the cairn setup steps in order and opens the first incomplete one. The check-in time
     * comes first when its text is empty or the check-in time has already passed. Next come safety
     * contacts when there are none, then the message when it is blank, and otherwise the start
     * screen. The first three screens receive FLOW "start_cairn". Each launch goes through
     * startActivityWithWaypoint, so nothing opens without a selected waypoint.
     */
    fun notifyContacts() {
        if (PreStartCairnManager.preStartCairn.checkInDateText == "" || Calendar.getInstance()
                .after(PreStartCairnManager.preStartCairn.checkInDate)
        ) {
            val intent = Intent(activity, TimePickerActivity::class.java)
            intent.putExtra("FLOW", "start_cairn")
            startActivityWithWaypoint(intent)
        } else if (PreStartCairnManager.preStartCairn.safetyContacts.size == 0) {
            val intent = Intent(activity, SafetyCircleActivity::class.java)
            intent.putExtra("FLOW", "start_cairn")
            startActivityWithWaypoint(intent)
        } else if (PreStartCairnManager.preStartCairn.message == "") {
            val intent = Intent(activity, CairnMessageActivity::class.java)
            intent.putExtra("FLOW", "start_cairn")
            startActivityWithWaypoint(intent)
        } else {
            val intent = Intent(activity, StartCairnActivity::class.java)
            startActivityWithWaypoint(intent)
        }
    }

    /**
     * Does nothing while directionsWaypoint is null. update assigns it before making the driving
     * directions button visible.
     */
    fun launchDrivingDirections() {
        if (directionsWaypoint != null) {
            startActivity(drivingDirectionsIntent())
        }
    }

    /**
     * With exactly one linked hike, it opens that hike's web page, built from its wtaId, in a
     * browser. With zero or several links, it opens ChooseTripReportActivity with the list
     * serialized by Gson into the "wtaLinks" extra. It returns without acting when no waypoint
     * system is set.
     */
    fun launchTripReports() {
        val wayPointSystem = this.waypointSystem
        if (wayPointSystem == null) return

        if (wayPointSystem.selectedWTALinks.size == 1) {
            collapseMenu()
            val url: String =
                "http://www.wta.org/go-hiking/hikes/" + wayPointSystem.selectedWTALinks[0].wtaId
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            val intent = Intent(activity, ChooseTripReportActivity::class.java)
            val wtaLinks = wayPointSystem.selectedWTALinks
            intent.putExtra("wtaLinks", Gson().toJson(wtaLinks))
            startActivity(intent)
        }
    }

    /**
     * Reverses the ImGoingHere expand branch: it hides CTAMenu and restores the unselected button
     * background. It needs the view to exist because it calls requireView.
     */
    fun collapseMenu() {
        val ctaMenu: LinearLayout = requireView().findViewById(R.id.CTAMenu)
        ctaMenu.visibility = View.GONE
        val imGoingHere: Button = requireView().findViewById(R.id.ImGoingHereButton)
        imGoingHere.setBackgroundResource(R.drawable.button_waypoint_cta)
    }

    /**
     * The subtitle is prefixed with a newline so that styleButtonText can style everything after
     * the title as a second line.
     */
    fun styleDownloadMapMenuButton(button: Button) {
        val buttonTitle: String = getString(R.string.waypoint_options_download_map)
        val buttonSubtitle: String =
            "\n" + getString(R.string.waypoint_options_download_map_subtitle)
        button.text = styleButtonText(buttonTitle, buttonSubtitle)
    }

    fun styleTripReportsButton(button: Button) {
        val buttonTitle: String = getString(R.string.waypoint_options_trip_reports)
        val buttonSubtitle: String =
            "\n" + getString(R.string.and_trail_descriptions)
        button.text = styleButtonText(buttonTitle, buttonSubtitle)
    }

    /**
     * Leaves the button text unchanged when directionsWaypoint is null. The subtitle reads "to "
     * followed by the waypoint's name, so a null name is rendered as the text "null".
     */
    fun styleDrivingDirectionsButton(button: Button) {
        if (directionsWaypoint != null) {
            val buttonTitle: String = getString(R.string.waypoint_options_driving_directions)
            val buttonSubtitle: String = "\nto " + directionsWaypoint?.name
            button.text = styleButtonText(buttonTitle, buttonSubtitle)
        }
    }

    /**
     * Both spans run from the end of firstLine to the end of the text, so only the second line,
     * including its leading newline, gets the light font at 0.9 size. For example, a 12-character
     * title followed by "\nsub" is styled from index 12 to 16. Without an attached activity, the
     * plain text is returned unstyled.
     */
    fun styleButtonText(firstLine: String, secondLine: String): SpannableStringBuilder {
        val styledString: SpannableStringBuilder = SpannableStringBuilder(firstLine + secondLine)
        val activity = getActivity()
        if (activity != null) {
            val font: Typeface? = ResourcesCompat.getFont(activity, R.font.nexa_light)

            styledString.setSpan(
                CustomTypefaceSpan(font),
                firstLine.length,
                styledString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            styledString.setSpan(
                RelativeSizeSpan(0.9f),
                firstLine.length,
                styledString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

        }
        return styledString
    }

    /**
     * Copies the selection into PreStartCairnManager as the cairn destination before starting, so
     * the launched screen can read it. With no selection, the intent is silently dropped.
     */
    fun startActivityWithWaypoint(intent: Intent) {
        val selected = waypointSystem?.selected
        if (selected != null) {
            PreStartCairnManager.preStartCairn.destination = selected
            startActivity(intent)
        }
    }

    /**
     * The views that showStats and hideStats toggle together. Each call looks them up again in the
     * current view.
     */
    fun getStatViews(): List<View> {
        val views = ArrayList<View>()
        views.add(requireView().findViewById(R.id.firstStatLabel))
        views.add(requireView().findViewById(R.id.firstStat))
        views.add(requireView().findViewById(R.id.elevationUpArrow))
        views.add(requireView().findViewById(R.id.elevationChange))
        views.add(requireView().findViewById(R.id.activityIcon))
        views.add(requireView().findViewById(R.id.elevationLabel))
        return views
    }

    /**
     * Besides showing the stats, it re-anchors the download button's top to the bottom of
     * firstStat. requestLayout is needed because the layout params are changed in place.
     */
    fun showStats() {
        for (view in getStatViews()) {
            view.visibility = View.VISIBLE
        }

        val downloadMapButton: ImageView = requireView().findViewById(R.id.downloadMapButton)
        val constraints = (downloadMapButton.layoutParams as ConstraintLayout.LayoutParams)
        constraints.topToBottom = requireView().findViewById<TextView>(R.id.firstStat).id
        requireView().findViewById<ImageView>(R.id.downloadMapButton).requestLayout()
    }

    /**
     * INVISIBLE keeps the stat views' space in the layout. The download button is re-anchored
     * below subtext so that it moves up into the stats row.
     */
    fun hideStats() {
        for (view in getStatViews()) {
            view.visibility = View.INVISIBLE
        }
        val downloadMapButton: ImageView = requireView().findViewById(R.id.downloadMapButton)
        val constraints = (downloadMapButton.layoutParams as ConstraintLayout.LayoutParams)
        constraints.topToBottom = requireView().findViewById<TextView>(R.id.subtext).id
        requireView().findViewById<ImageView>(R.id.downloadMapButton).requestLayout()
    }

    /**
     * Entry point for the host. The systems are stored first because update and the fades read
     * them from the fields. If the root view is INVISIBLE, as animateOut leaves it, the content is
     * filled before the panel slides in. If the panel is already showing, the content is refreshed
     * through fades instead. Before the view exists, only the fields change.
     */
    fun updateAndShow(
        activeCairn: NotificationCairn?,
        waypointSystem: WaypointSystem?,
        routeSystem: RouteSystem?,
        units: String,
        userLocation: LatLng?,
    ) {
        this.activeCairn = activeCairn
        this.waypointSystem = waypointSystem
        this.routeSystem = routeSystem
        this.offlineMapManager = activity?.cyvoDor?.offlineMapsManager

        if (view != null && requireView().visibility == View.INVISIBLE) {
            update(units, userLocation)
            animateIn()
        } else if (view != null) {
            // Each flashView re-runs update when its own fade ends, so one refresh calls update
            // once for each of these nine views.
            flashView(requireView().findViewById(R.id.elevationLabel), units, userLocation)
            flashView(requireView().findViewById(R.id.firstStatLabel), units, userLocation)
            flashView(requireView().findViewById(R.id.activityIcon), units, userLocation)
            flashView(requireView().findViewById(R.id.waypoint), units, userLocation)
            flashView(requireView().findViewById(R.id.waypointName), units, userLocation)
            flashView(requireView().findViewById(R.id.subtext), units, userLocation)
            flashView(requireView().findViewById(R.id.firstStat), units, userLocation)
            flashView(requireView().findViewById(R.id.elevationChange), units, userLocation)
            flashView(requireView().findViewById(R.id.elevationUpArrow), units, userLocation)
        }
    }

    /**
     * Starts the slide-out. animateOut ignores the call unless the view is currently VISIBLE.
     */
    fun hide() {
        println("hiding waypoint options")
        animateOut()
    }

    /**
     * Fills the panel and recounts the menu actions. If the route has a known path, crow-flies
     * stats are used when crow-flies polylines exist, otherwise trail stats, and the stats are
     * shown. Without a known path, a non-area selection shows crow-flies stats only when it is on
     * the trail, the selected elevation is non-zero and the user's altitude is known. With no
     * route, the stats are hidden. With no route system, the subtext falls back to the region
     * name.
     */
    fun update(units: String, userLocation: LatLng?) {
        if (requireView().findViewById<TextView>(R.id.waypointName) == null) {
            return
        }
        // NaN marks the user's altitude as unknown when there is no location, which keeps the
        // stats hidden in the no-known-path branch.
        val elevMeters = userLocation?.altitude ?: Double.NaN
        val selected: Waypoint? = waypointSystem?.selected
        val routeSystem = this.routeSystem
        val route: Route? = routeSystem?.route
        requireView().findViewById<TextView>(R.id.waypointName).text = selected?.name  ?: ""
        if (routeSystem != null) {
            updateRouteText(routeSystem, units)
            if (route != null) {
                if (route.knownPath != null) {
                    if (routeSystem.hasCrowFliesPolylines) {
                        updateCrowFliesStats(routeSystem, units)
                    } else {
                        updateTrailStats(routeSystem, units)
                    }
                    showStats()
                } else if (selected != null && !selected.isArea) {
                    if (routeSystem.onTrail && selected.elev != 0.0 && !elevMeters.isNaN()) {
                        showStats()
                        updateCrowFliesStats(routeSystem, units)
                    } else {
                        hideStats()
                    }
                }
            } else {
                hideStats()
            }
        } else {
            requireView().findViewById<TextView>(R.id.subtext).text = selected?.regionname  ?: ""
        }
        // Runs after the route branches, so an area selection always ends with the stats hidden,
        // even if showStats ran above.
        if (selected != null && selected.isArea) {
            hideStats()
        }
        updateTypeIcon(selected)
        // Reset before counting. Each section below adds one for an available action and sets
        // ctaButtonIntent, so when exactly one action exists the intent names it.
        ctaMenuButtonCount = 0

        // MAP DOWNLOAD
        // first check if download is needed
        updateMapDownloadButton()

        // then check for trip reports
        if ((waypointSystem?.selectedWTALinks?.size ?: 0) == 0) {
            requireView().findViewById<Button>(R.id.tripReportsButton).visibility = View.GONE
            requireView().findViewById<View>(R.id.dividerTripReports).visibility = View.GONE
        } else {
            // Trip reports count as an action whenever at least one linked hike exists for the
            // selection.
            ctaMenuButtonCount += 1
            ctaButtonIntent = "trip reports"
            requireView().findViewById<Button>(R.id.tripReportsButton).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.dividerTripReports).visibility = View.VISIBLE
        }

        // then check if driving directions are available
        directionsWaypoint = waypointSystem?.selected
        // This check can replace directionsWaypoint, for example with the route's trailhead, and
        // the button label below then names that replacement.
        if (isValidDrivingDestination()) {
            ctaButtonIntent = "driving directions"
            ctaMenuButtonCount += 1
            requireView().findViewById<Button>(R.id.drivingDirectionsButton).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.dividerDrivingDirections).visibility = View.VISIBLE
            styleDrivingDirectionsButton(requireView().findViewById<Button>(R.id.drivingDirectionsButton))

        } else {
            requireView().findViewById<Button>(R.id.drivingDirectionsButton).visibility = View.GONE
            requireView().findViewById<View>(R.id.dividerDrivingDirections).visibility = View.GONE
        }

        // then check if cairn should be started
        val activeCairnState = context?.cyvoDor?.activeCairnState
        // Identity comparison with NoCairn. When the context is null the state is null, which
        // differs from NoCairn, so the notify contacts button is hidden.
        if (activeCairnState !== CairnState.NoCairn) {
            requireView().findViewById<Button>(R.id.notifyContactsButton).visibility = View.GONE
            requireView().findViewById<View>(R.id.dividerDownloadMap).visibility = View.GONE
        } else {
            ctaButtonIntent = "notify contacts"
            ctaMenuButtonCount += 1
            requireView().findViewById<Button>(R.id.notifyContactsButton).visibility = View.VISIBLE
        }

        // then see if the cta menu button is hidden or visible (cta = CallToAction)
        styleDownloadMapMenuButton(requireView().findViewById<Button>(R.id.downloadMapMenuButton))
        // Checked after updateMapDownloadButton has set this button's visibility, so an available
        // download is counted last and its intent wins.
        if (requireView().findViewById<Button>(R.id.downloadMapMenuButton).visibility == View.VISIBLE) {
            ctaButtonIntent = "download map"
            ctaMenuButtonCount += 1
        }
        setMenuButtonVisibility()
    }

    /**
     * A count of zero hides both buttons. A count of one shows CTAButton labelled for
     * ctaButtonIntent, and "notify contacts" copies the label of its menu button. A count of two
     * or more shows only ImGoingHere, which expands the menu.
     */
    fun setMenuButtonVisibility() {
        if (ctaMenuButtonCount == 0) {
            requireView().findViewById<Button>(R.id.ImGoingHereButton).visibility = View.INVISIBLE
            requireView().findViewById<Button>(R.id.CTAButton).visibility = View.INVISIBLE
        } else if (ctaMenuButtonCount == 1) {
            requireView().findViewById<Button>(R.id.ImGoingHereButton).visibility = View.INVISIBLE
            requireView().findViewById<Button>(R.id.CTAButton).visibility = View.VISIBLE
            if (ctaButtonIntent == "download map") {
                styleDownloadMapMenuButton(requireView().findViewById<Button>(R.id.CTAButton))
            } else if (ctaButtonIntent == "trip reports") {
                styleTripReportsButton(requireView().findViewById<Button>(R.id.CTAButton))
            } else if (ctaButtonIntent == "driving directions") {
                styleDrivingDirectionsButton(requireView().findViewById<Button>(R.id.CTAButton))
            } else if (ctaButtonIntent == "notify contacts") {
                requireView().findViewById<Button>(R.id.CTAButton).text =
                    requireView().findViewById<Button>(R.id.notifyContactsButton).text
            }
        } else {
            requireView().findViewById<Button>(R.id.ImGoingHereButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.CTAButton).visibility = View.INVISIBLE
        }
    }

    /**
     * Checks whether an area is already downloaded, in this order: the route's bounds, then the
     * bounds of an area selection, then a box from getBoundsInMiles(2.0) around the selected
     * point. Downloaded areas show the downloaded icon and hide both the progress overlay and the
     * menu entry. Otherwise, if this selection is the location currently downloading, only the
     * progress is refreshed. In every other case the download icon and menu entry are shown.
     */
    fun updateMapDownloadButton() {
        val route: Route? = routeSystem?.route
        val selected: Waypoint? = waypointSystem?.selected

        val isAreaAlreadyDownloaded: Boolean = if (route != null && offlineMapManager != null) {
            offlineMapManager!!.areaAlreadyDownloaded(route.bounds)
        } else if (selected != null && selected.isArea && offlineMapManager != null) {
            offlineMapManager!!.areaAlreadyDownloaded(selected.areaBounds)
        } else if (offlineMapManager != null) {
            // A null selection, or null bounds, falls through to false, so the area counts as not
            // downloaded.
            selected?.getBoundsInMiles(2.0)?.let { offlineMapManager!!.areaAlreadyDownloaded(it) } ?: false
        } else {
            false
        }


        if (isAreaAlreadyDownloaded) {
            requireView().findViewById<ConstraintLayout>(R.id.progressBarView).visibility =
                View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.downloadMapButton)
                .setImageResource(R.drawable.button_downloaded_map)
            requireView().findViewById<Button>(R.id.downloadMapMenuButton).visibility = View.GONE
            requireView().findViewById<View>(R.id.dividerDownloadMap).visibility = View.GONE
        } else {
            // Matches the selection against the location being downloaded. While that download
            // runs, the button's visibility is left as it was and only the progress bar is
            // updated.
            if (selected == offlineMapManager?.downloadLocation && offlineMapManager != null && offlineMapManager!!.activelyDownloading) {
                if (offlineMapManager!!.activelyDownloadingRegion != null) {
                    offlineMapManager!!.getStatus(offlineMapManager!!.activelyDownloadingRegion!!, { status: OfflineRegionStatus?, error: String? ->
                        if ((status != null) and (error == null)) {
                            // For example, 30 of 120 resources completed gives 25. A negative
                            // required count shows 0 instead of dividing.
                            val percentage =
                                if (status!!.requiredResourceCount >= 0) (100.0 * status.completedResourceCount / status.requiredResourceCount).toInt() else 0
                            updateProgressBarUI(percentage)
                        }
                    })
                }
            } else {
                requireView().findViewById<ImageView>(R.id.downloadMapButton)
                    .setImageResource(R.drawable.button_download_map)
                requireView().findViewById<ConstraintLayout>(R.id.progressBarView).visibility =
                    View.INVISIBLE
                requireView().findViewById<Button>(R.id.downloadMapMenuButton).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.dividerDownloadMap).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * Builds a navigation URI whose query is latitude and longitude joined by a comma. Limiting
     * the intent to a single maps app package means resolveActivity finds nothing when that app is
     * missing. A null waypoint yields "null,null".
     */
    fun drivingDirectionsIntent(): Intent {
        val uri = Uri.parse(("google.navigation:q=" + directionsWaypoint?.lat.toString()) + "," + directionsWaypoint?.lng.toString())
        val mapIntent = Intent(Intent.ACTION_VIEW, uri)
        mapIntent.setPackage("com.google.android.apps.maps")
        return mapIntent
    }

    /**
     * The three checks run left to right and stop at the first match. Each matching check
     * reassigns directionsWaypoint: a trailhead selection, else the route's found trailhead, else
     * a dropped pin. The result is true only if, in addition, some installed app can handle the
     * intent.
     */
    fun isValidDrivingDestination(): Boolean {
        if ((isTrailhead() || connnectsToTrailhead() || isDroppedPin()) && directionsWaypoint != null) {
            val mapIntent = drivingDirectionsIntent()
            val packageManager = context?.packageManager
            if (packageManager != null && mapIntent.resolveActivity(packageManager) != null) {
                return true
            }
        }
        return false
    }

    /**
     * Side effect: on a match, directionsWaypoint becomes the selected trailhead.
     */
    fun isTrailhead(): Boolean {
        val selected: Waypoint? = waypointSystem?.selected
        if (selected != null && selected.isTrailhead) {
            directionsWaypoint = waypointSystem?.selected
            return true
        }
        return false
    }

    /**
     * Side effect: on a match, directionsWaypoint becomes the route's found waypoint rather than
     * the selection.
     */
    fun connnectsToTrailhead(): Boolean {
        val route: Route? = routeSystem?.route
        if (route != null && route.foundWaypoint != null && route.foundWaypoint?.isTrailhead!!) {
            directionsWaypoint = route.foundWaypoint
            return true
        }
        return false
    }

    /**
     * A selection flagged as the user's location counts as a dropped pin and becomes the
     * directions target.
     */
    fun isDroppedPin(): Boolean {
        val selected: Waypoint? = waypointSystem?.selected
        if (selected != null && selected.isUserLocation) {
            directionsWaypoint = selected
            return true
        }
        return false
    }

    /**
     * Rounds to the nearest whole meter before formatting, so 12.6 becomes 13.
     */
    fun toFtOrMLabelD(meters: Double, units: String): CharSequence {
        return toFtOrMLabel(Math.round(meters).toInt(), units)
    }

    /**
     * Only "miles" selects feet, dividing by Geometry.metersPerFoot and rounding. Any other units
     * value keeps meters. The number fills the {distance} slot of the chosen phrase.
     */
    fun toFtOrMLabel(meters: Int, units: String): CharSequence {
        val intMeasure: Int
        val localizedStringRes: Int
        if (units == "miles") {
            intMeasure = Math.round(meters.toDouble() / Geometry.metersPerFoot).toInt()
            localizedStringRes = R.string.waypoint_details_distance_ft
        } else {
            intMeasure = meters
            localizedStringRes = R.string.waypoint_details_distance_m
        }

        return Phrase.from(resources, localizedStringRes)
            .put("distance", intMeasure.toString())
            .format()
    }

    /**
     * On the trail, the stat is an unrounded ETA of now plus the stats time. Off the trail, it is
     * the round-trip duration, time plus timeBack. Elevation shows the net magnitude, and the
     * arrow shows its sign: a gain of 300 and a loss of 120 show 180 with an up arrow. With null
     * stats, the elevation views keep their previous content.
     */
    fun updateTrailStats(routeSystem: RouteSystem, units: String) {
        val route: Route? = routeSystem.route
        val stats: TrailStats? = route?.knownPath?.stats
        val onTrail: Boolean = routeSystem.onTrail
        if (onTrail) {
            val seconds: Double = stats?.time  ?: 0.0
            val eta = secondsToETA(seconds, 0)
            requireView().findViewById<TextView>(R.id.firstStatLabel).text =
                getString(R.string.waypoint_details_estimated_time_of_arrival)
            requireView().findViewById<TextView>(R.id.firstStat).text = eta
        } else {
            val roundTripSeconds: Double = (stats?.time  ?: 0.0) + (stats?.timeBack  ?: 0.0)
            requireView().findViewById<TextView>(R.id.firstStatLabel).text =
                getString(R.string.waypoint_details_round_trip)
            requireView().findViewById<TextView>(R.id.firstStat).text =
                formatDuration(roundTripSeconds.toInt())
        }

        if (stats != null) {
            val change = stats.elevationGain - stats.elevationLoss
            requireView().findViewById<TextView>(R.id.elevationChange).text =
                toFtOrMLabel(abs(change), units)
            if (change >= 0) {
                requireView().findViewById<ImageView>(R.id.elevationUpArrow)
                    .setImageResource(R.drawable.arrow_elevation_green_up)
            } else {
                requireView().findViewById<ImageView>(R.id.elevationUpArrow)
                    .setImageResource(R.drawable.arrow_elevation_green_down)
            }
        }
    }

    // like 2:30pm, rounded to roundToMinutes.
    // for example, 2:36pm could round to 2:45pm
    fun secondsToETA(seconds: Double, roundToMinutes: Int): String {
        // Adds the truncated seconds to the current time. A positive roundToMinutes then rounds
        // epoch milliseconds to the nearest multiple of that many minutes: with 15, 2:38 becomes
        // 2:45 and 2:37 becomes 2:30. The output is the locale's short time format, lowercased.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.SECOND, seconds.toInt())
        if (roundToMinutes > 0) {
            val n = roundToMinutes.toLong()
            val millis = n * 60L * 1000L
            calendar.timeInMillis = ((calendar.timeInMillis.toDouble() / millis).roundToLong() * millis)
        }
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.time).lowercase(Locale.getDefault())
    }

    /**
     * Elevation comes from crowFliesElevChangeMeters, with the arrow showing its sign. On the
     * trail, the ETA is rounded to 15 minutes and prefixed with "~". Off the trail, a round trip
     * above 900 seconds is rounded to the nearest 900: for example, 2000 seconds becomes 1800 and
     * shows "~30 min". Values of 900 or less are shown unrounded.
     */
    fun updateCrowFliesStats(routeSystem: RouteSystem, units: String) {
        val elevChange: Double = routeSystem.crowFliesElevChangeMeters.toDouble()
        requireView().findViewById<TextView>(R.id.elevationChange).text = toFtOrMLabelD(abs(elevChange), units)
        if (elevChange >= 0) {
            requireView().findViewById<ImageView>(R.id.elevationUpArrow)
                .setImageResource(R.drawable.arrow_elevation_green_up)
        } else {
            requireView().findViewById<ImageView>(R.id.elevationUpArrow)
                .setImageResource(R.drawable.arrow_elevation_green_down)
        }
        if (routeSystem.onTrail) {
            val seconds: Double = routeSystem.getTotalSeconds(routeSystem.travelTimeEstimator)
            val eta = secondsToETA(seconds, 15)
            requireView().findViewById<TextView>(R.id.firstStat).text = "~$eta"
            requireView().findViewById<TextView>(R.id.firstStatLabel).text =
                getString(R.string.waypoint_details_estimated_time_of_arrival)
        } else {
            val roundTripSeconds: Double = routeSystem.getTotalRoundTripSeconds((routeSystem.travelTimeEstimator))
            requireView().findViewById<TextView>(R.id.firstStatLabel).text =
                getString(R.string.waypoint_details_round_trip)

            // round to 15-minute increments if more than 15 minutes
            val rounded = if ((roundTripSeconds > 900)) ((roundTripSeconds / 900.0).roundToLong() * 900.0) else roundTripSeconds
            requireView().findViewById<TextView>(R.id.firstStat).text =
                "~${formatDuration(rounded.toInt())}"
        }
    }

    /**
     * Uses the SELECTED icon style for the waypoint's type. The icon is left unchanged when there
     * is no selection or no context.
     */
    fun updateTypeIcon(selected: Waypoint?) {
        val context = this.context
        if (selected != null && context != null) {
            val style = WaypointIconStyle.SELECTED
            val iconId = WaypointIconFactory.getIconResourceId(selected.type, style, context)
            requireView().findViewById<ImageView>(R.id.waypoint).setImageResource(iconId)
        }
    }

    /**
     * Integer division truncates. For example, 7380 seconds is 123 minutes, which shows "2hr 3m".
     * 3599 seconds shows "59 min", and anything under 60 seconds shows "0 min".
     */
    fun formatDuration(seconds: Int): String {
        val minutes = seconds / 60
        if (minutes < 60) {
            return "$minutes min"
        }
        val hours = minutes / 60
        val minutesLeft = minutes % 60

        return String.format("%dhr %dm", hours, minutesLeft) // 2hr 3m
    }

    /**
     * A lighter refresh than update(units, userLocation). It sets only the name and subtext, and
     * hides the stats for a missing or area selection or a missing route. The icon, stat values
     * and menu are left unchanged.
     */
    fun update(
        selectedWaypoint: Waypoint?,
        routeSystem: RouteSystem?,
        units: String
    ) {
        if (selectedWaypoint == null || selectedWaypoint.isArea) {
            hideStats()
            return
        }

        requireView().findViewById<TextView>(R.id.waypointName).text = selectedWaypoint.name

        if (routeSystem != null && routeSystem.route != null) {
            updateRouteText(routeSystem, units)
        } else {
            hideStats()
        }
    }

    /**
     * Writes the result of getSubtext into the subtext view.
     */
    fun updateRouteText(routeSystem: RouteSystem, units: String) {
        requireView().findViewById<TextView>(R.id.subtext).text = getSubtext(routeSystem, units)
    }

    /**
     * Picks the subtext in this order. With an origin, it shows the distance from that origin.
     * Without an origin, a trailhead destination gets the starting-point line, and any other
     * destination gets its region name or an empty string. With no destination, it returns an
     * empty string.
     */
    fun getSubtext(routeSystem: RouteSystem, units: String): CharSequence {
        val dest: Waypoint? = routeSystem.destination
        if (dest != null) {
            val origin: Waypoint? = routeSystem.origin
            return if (origin != null) {
                constructSubheading(routeSystem, units)
            } else if (dest.type == "trailhead") {
                constructTrailheadSubheading(routeSystem)
            } else {
                (dest.regionname ?: "")
            }
        }
        return ""
    }

    /**
     * The small unit is used unless its count exceeds that unit's threshold: 300 feet, or 500
     * meters. For example, metric 620 meters gives 620 > 500, so kilometres are shown with one
     * decimal. Imperial distances over 300 feet switch to miles. All three kilometre resource ids
     * are the same because only one phrase is used.
     */
    fun constructSubheading(routeSystem: RouteSystem, units: String): CharSequence {
        println("construct subheading")
        val meters: Double = routeSystem.totalDistance
        val fromPlaceText: CharSequence = getOriginName(routeSystem)

        val unit: DistanceFromUnit
        val largeUnit: DistanceFromUnit
        if (units == "miles") {
            unit = DistanceFromUnit(
                Geometry.metersPerFoot,
                false,
                R.string.waypoint_details_distance_ft_from,
                R.string.waypoint_details_distance_1_foot_from,
                R.string.waypoint_details_distance_feet_from
            )
            largeUnit = DistanceFromUnit(
                Geometry.metersPerMile,
                true,
                R.string.waypoint_details_distance_mi_from,
                R.string.waypoint_details_distance_1_mile_from,
                R.string.waypoint_details_distance_miles_from
            )
        } else {
            unit = DistanceFromUnit(
                1.0,
                false,
                R.string.waypoint_details_distance_m_from,
                R.string.waypoint_details_distance_1_meter_from,
                R.string.waypoint_details_distance_meters_from,
                500.0
            )
            largeUnit = DistanceFromUnit(
                1000.0,
                true,
                R.string.waypoint_details_distance_km_from,
                R.string.waypoint_details_distance_km_from,
                R.string.waypoint_details_distance_km_from
            )
        }
        return (if (unit.isALotOf(meters)) largeUnit else unit).format(
            resources,
            meters,
            fromPlaceText,
            screenIsWide
        )
    }

    /**
     * Always false, so DistanceFromUnit.format always picks shortResourceId.
     */
    val screenIsWide: Boolean
        get() {
            return false
        }

    /**
     * The origin name is underlined via an HTML span whenever the destination has any nearby
     * waypoints. Otherwise the plain originName is returned.
     */
    fun getOriginName(routeSystem: RouteSystem): CharSequence {
        val nearby: List<NearbyWaypoint> = routeSystem.getNearbyWaypoints(routeSystem.destination)
        if (nearby.size > 0) {
            return ("<u>" + routeSystem.originName + "</u>").htmlToSpanned()
        }
        return routeSystem.originName
    }

    /**
     * With one nearby waypoint, the phrase names it, using "untitled" for a null name. With
     * several, it shows their count. With none, it returns an empty string.
     */
    fun constructTrailheadSubheading(routeSystem: RouteSystem): CharSequence {
        val nearby: List<NearbyWaypoint> = routeSystem.getNearbyWaypoints(routeSystem.destination)
        val numberOfTrailheads = nearby.size
        if (numberOfTrailheads > 0) {
            if (numberOfTrailheads == 1) {
                return Phrase.from(
                    resources,
                    R.string.waypoint_details_starting_point_for_one
                )
                    .put("place", nearby[0].waypoint.name ?: "untitled")
                    .format2()
            } else {
                return Phrase.from(resources, R.string.waypoint_details_starting_point_for_multiple)
                    .put("count", numberOfTrailheads)
                    .format2()
            }
        }
        return ""
    }

    // resource ids are the translatable phrases
    class DistanceFromUnit(
        val metersPerThis: Double,
        val includeDecimal: Boolean,
        val shortResourceId: Int,
        val longSingularResourceId: Int,
        val longPluralResourceId: Int,
        val many: Double = 300.0
    ) {
        /**
         * Strictly greater than, so exactly 500 meters stays in meters while 501 switches to
         * kilometres.
         */
        fun isALotOf(meters: Double): Boolean {
            return meters / metersPerThis > many
        }

        /**
         * Formats the distance with one decimal place or none. "1.0" or "1" selects the singular
         * long phrase, but only on wide screens. The thin space is also added between a decimal
         * point and a following 1: "1.5" gets a space before the point, "2.1" after it, and "1.1"
         * gets both.
         */
        fun format(
            resources: Resources,
            meters: Double,
            fromPlace: CharSequence,
            screenIsWide: Boolean
        ): CharSequence {
            val numberFormat: String = if (includeDecimal) "%.01f" else "%.0f"
            val distance: String = String.format(numberFormat, meters / metersPerThis)
            val one = (distance == "1.0" || distance == "1")
            val resId = if (screenIsWide) {
                if (one) longSingularResourceId else longPluralResourceId
            } else {
                shortResourceId
            }

            // put a six-per-em space between a "1" and the decimal point
            return Phrase.from(resources, resId)
                .put("distance", distance.replace("1.", String.format("1%C.", 0x2006.toChar()))
                    .replace(".1", String.format(".%C1", 0x2006.toChar())))
                .put("place", fromPlace)
                .format2()
        }
    }

    /**
     * Slides the panel down from one view-height above into place over 500 ms, decelerating. If
     * the view has not been laid out yet, its height is 0 and it simply appears.
     */
    fun animateIn() {
        val overlay = view ?: return
        overlay.visibility = View.VISIBLE
        val animator = ValueAnimator.ofFloat(-overlay.height.toFloat(), 0f)
        animator.addUpdateListener { valueAnimator ->
            overlay.translationY = valueAnimator.animatedValue as Float
        }
        animator.interpolator = DecelerateInterpolator(1.5f)
        animator.duration = 500
        animator.start()
    }

    /**
     * Fades the view to 0.3 alpha over 300 ms, then runs update and fades back. Clearing the
     * listener on the return fade stops update from running again when that fade ends.
     */
    fun flashView(view: View, units: String, userLocation: LatLng?) {
        view.alpha = 1f
        view.visibility = View.VISIBLE
        view.animate()?.setDuration(300)?.alpha(0.3f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                update(units, userLocation)
                view.animate().setDuration(300).alpha(1f).setListener(null)
            }
        })
    }

    /**
     * Returns early unless the view is VISIBLE, so repeated hides do not restart the slide. It
     * slides the panel up by its height over 300 ms. When the slide ends it resets translation and
     * sets INVISIBLE, which is the state updateAndShow checks before calling animateIn.
     */
    fun animateOut() {
        val overlay = view ?: return
        if (overlay.visibility != View.VISIBLE) return
        val animatedView = view
        val animator = ValueAnimator.ofFloat(0f, -(view?.height ?: 0).toFloat())
        animator.addUpdateListener { valueAnimator ->
            val animatedValue: Float = valueAnimator.animatedValue as Float
            view?.translationY = animatedValue
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                animatedView?.translationY = 0f
                animatedView?.visibility = View.INVISIBLE
            }
        })

        animator.interpolator = AccelerateInterpolator(1.5f)
        animator.duration = 300
        animator.start()
    }

    /**
     * Opens origin selection only when more than one nearby waypoint exists, or exactly one exists
     * and the destination is a trailhead. The menu is collapsed first, and the launch is dropped
     * if nothing is selected.
     */
    fun chooseOriginActivity() {
        if (routeSystem == null || routeSystem?.destination == null) {
            return
        }

        val nearbyWaypoints: List<NearbyWaypoint> =
            routeSystem?.getNearbyWaypoints(routeSystem?.destination) ?: emptyList()
        val isTrailhead: Boolean = routeSystem?.destination?.isTrailhead == true

        if (nearbyWaypoints.size > 1 || (isTrailhead && nearbyWaypoints.size == 1)) {
            collapseMenu()
            val intent = Intent(activity, ChooseOriginActivity::class.java)
            startActivityWithWaypoint(intent)
        }
    }

    /**
     * Progress reports apply only while the current selection is the location being downloaded;
     * reports for other locations are ignored.
     */
    fun updateMapDownloadProgress(progress: Int) {
        if (waypointSystem?.selected == offlineMapManager?.downloadLocation) {
            updateProgressBarUI(progress)
        }
    }

    /**
     * Swaps in the blank button image so that the progress overlay and the percent text, such as
     * "42%", show on top of it.
     */
    fun updateProgressBarUI(progress: Int) {
        requireView().findViewById<ImageView>(R.id.downloadMapButton)
            .setImageResource(R.drawable.button_download_map_blank)
        requireView().findViewById<ConstraintLayout>(R.id.progressBarView).visibility =
            View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).progress = progress
        requireView().findViewById<TextView>(R.id.percent).text = "$progress%"
    }

    companion object {
        /**
         * Plain factory that sets no arguments. The systems arrive later through updateAndShow.
         */
        fun newInstance(): WaypointDetailsFragment = WaypointDetailsFragment()
    }
}
