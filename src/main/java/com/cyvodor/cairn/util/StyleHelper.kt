/*
 * Serialises Mapbox style changes for one map and rebuilds runtime sources and layers after each
 * load. setStyleUri starts at most one load at a time, spaced at least
 * minWaitTimeBetweenStyleLoads after the previous one finished. A request made mid-load replaces
 * any earlier pending target and starts when the current load completes. Sources and layers added
 * through addSource and the addLayer methods are recorded as StyleCommand objects, applied to the
 * current style unless a load is in progress, and replayed in order after every completed load.
 * After the replay, the StyleModifier list and the callbacks queued for that URI run.
 * updatingStyleLock guards the URI fields, the command list and the callback map, and the _sync
 * methods expect it to be held.
 */
package com.cyvodor.cairn.util

import android.content.Context
import com.cyvodor.cairn.MapVersion
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.PropertyValue
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class StyleHelper(mapboxMap: MapboxMap) {
    /**
     * If the map has been collected, a style load that is already scheduled calls nothing.
     */
    private val mapboxMap = WeakReference(mapboxMap)
    /**
     * Assigned when a load completes, so it lags behind currentStyleUri only briefly; it stays
     * null until the first load, and until then doWithSafeStyle and addCommand apply nothing.
     */
    private var mostRecentStyle: Style? = null
    /**
     * Re-applied to every loaded style that has no newer target pending, before the recorded
     * commands are replayed.
     */
    internal val styleModifiers: MutableList<StyleModifier> = mutableListOf()
    private val updatingStyleLock = Object()

    @Volatile
    private var updatingStyle: AtomicBoolean = AtomicBoolean(false)

    @Volatile
    private var currentStyleUri: String = ""

    @Volatile
    private var loadingStyleUri: String = ""

    @Volatile
    private var desiredStyleUri: String = ""

    /**
     * Replay order is insertion order, so a source recorded before its layers is re-added before
     * them on each new style.
     */
    private val styleCommands: MutableList<StyleCommand> = mutableListOf()

    /**
     * These go through addCommand like any other layer, so they are replayed on every style; if a
     * style lacks callcoverage_no, recent_tracks falls back to the top of the stack and the rest
     * still chain above it.
     */
    init {
        // stack the placeholder layers above "callcoverage_no", each one above the previous one
        addPlaceholderLayersAbove(
            listOf("recent_tracks", "active_cairn_dots", "active_track"),
            "callcoverage_no"
        )
    }

    /**
     * Callbacks waiting for a given style URI to be loaded and rebuilt; each runs once and is then
     * removed.
     */
    val setStyleCallbaksByUri: MutableMap<String, MutableList<((Style) -> Unit)>> =
        mutableMapOf()

    /**
     * The modifier is kept for every later load; with a context it is also applied now, but only
     * if a style is loaded and no load is running.
     */
    fun addStyleModifier(styleModifier: StyleModifier, context: Context? = null) {
        styleModifiers.add(styleModifier)
        if (context != null) {
            this.doWithSafeStyle { styleModifier.applyUpdates(it, context) }
        }
    }

    /**
     * The callback is not queued: during a load, or before the first one, it is simply skipped.
     */
    fun doWithSafeStyle(callback: (Style) -> Unit) {
        synchronized(updatingStyleLock) {
            if (!updatingStyle.get()) {
                mostRecentStyle?.let { callback.invoke(it) }
            }
        }
    }

    /**
     * Only callbacks for the URI of the style actually loaded run; lists for other URIs stay
     * queued.
     */
    fun _syncDoSetStyleCallbacks() {
        mostRecentStyle?.let { style ->
            setStyleCallbaksByUri.get(style.uri)?.let { callbacks ->
                callbacks.forEach { it.invoke(style) }
                callbacks.clear()
            }
        }
    }

    /**
     * A null callback registers nothing, and the same callback added twice runs twice.
     */
    fun _syncAddSetStyleCallback(styleUri: String, callback: ((Style) -> Unit)?) {
        callback?.let {
            val callbacks = setStyleCallbaksByUri.get(styleUri) ?: mutableListOf()
            if (setStyleCallbaksByUri.get(styleUri) == null) {
                setStyleCallbaksByUri[styleUri] = callbacks
            }
            callbacks.add(it)
        }
    }

    /**
     * The list is emptied but its map entry remains, so later adds reuse it.
     */
    fun _syncClearCallbacks(styleUri: String) {
        setStyleCallbaksByUri.get(styleUri)?.clear()
    }

    /**
     * Keeps the highest topo version ever loaded: stored 3 and loaded 2 leaves 3, and with nothing
     * stored the -1 default lets the first topo version through.
     */
    fun logStyleLoaded(style: Style, context: Context) {
        val mapVersion = MapVersion.fromUri(style.uri, context)
        if (mapVersion?.isTopo == true) {
            val latestTopoLoaded = context.intPref.get(LATEST_TOPO_MAP_VERSION_LOADED_KEY) ?: -1
            context.intPref.set(
                LATEST_TOPO_MAP_VERSION_LOADED_KEY,
                max(latestTopoLoaded, mapVersion.value)
            )
        }
    }

    val LATEST_TOPO_MAP_VERSION_LOADED_KEY = "latestTopoMapVersionLoaded"

    /**
     * Null when no topo style has been recorded yet.
     */
    fun getLatestTopoMapStyleLoaded(context: Context): MapVersion? {
        return context.intPref.get(LATEST_TOPO_MAP_VERSION_LOADED_KEY)
            ?.let { MapVersion.fromInt(it) }
    }

    /**
     * Each id anchors the next, so the ids end up stacked in list order directly above
     * lowestLayer.
     */
    private fun addPlaceholderLayersAbove(placeholderIds: List<String>, lowestLayer: String) {
        var previousLayer: String = lowestLayer
        placeholderIds.forEach {
            addLayerAbove(ProxyCircleLayer(it, "placeholder"), previousLayer)
            previousLayer = it
        }
    }

    fun setMapVersion(
        mapVersion: MapVersion,
        context: Context,
        callback: ((Style) -> Unit)? = null
    ) {
        setStyleUri(mapVersion.toStyleUri(context), context, callback)
    }

    /**
     * Any callback is queued before the branches below, so every branch that runs callbacks
     * includes it.
     */
    fun setStyleUri(styleUri: String, context: Context, callback: ((Style) -> Unit)? = null) {
        synchronized(updatingStyleLock) {
            _syncAddSetStyleCallback(styleUri, callback)
            // A repeat request for the style already loading queues its callback and drops any
            // newer pending target; the load in flight will run it when it finishes.
            if (styleUri == loadingStyleUri) {
                // An empty desiredStyleUri means nothing is pending, so there are no callbacks to
                // drop.
                if (desiredStyleUri != "") _syncClearCallbacks(desiredStyleUri)
                desiredStyleUri = ""
                return
            }
            // when in the middle of updating, we only store the last requested style
            if (loadingStyleUri == "" && styleUri == currentStyleUri) {
                // Nothing to load: the callbacks for the current style, including the one just
                // queued, run immediately.
                _syncDoSetStyleCallbacks()
            } else if (loadingStyleUri != "") {
                // The superseded target's callbacks are dropped, so only callers of the newest
                // target are answered.
                if (desiredStyleUri != styleUri) _syncClearCallbacks(desiredStyleUri)
                desiredStyleUri = styleUri
            } else if (updatingStyle.getAndSet(true)) {
                // Nothing is loading, yet updatingStyle is set; since both are changed together
                // under the lock, this branch is treated as a broken state.
                throw Error("already updating style?!?")
            } else {
                desiredStyleUri = ""
                // Claiming loadingStyleUri here, inside the lock, makes concurrent requests fall
                // into the branches above.
                loadingStyleUri = styleUri


                // Previous load finished 300 ms ago gives 1000 - 300 = 700 ms of wait; 2 s ago, or
                // never (prevStyleLoadTime 0), gives 0.
                val styleLoadDelay =
                    max(0L, minWaitTimeBetweenStyleLoads - (System.currentTimeMillis() - prevStyleLoadTime))
                doDelayed(styleLoadDelay) {
                    doOnMain {
                        this.mapboxMap.get()?.setStyle(
                            Style.Builder().fromUri(styleUri)
                        ) { style ->
                            mostRecentStyle = style
                            // The topo version is recorded as soon as the style arrives, even if a
                            // newer target will replace it.
                            logStyleLoaded(style, context)
                            prevStyleLoadTime = System.currentTimeMillis()
                            // Clearing loadingStyleUri and updatingStyle together keeps the
                            // invariant checked by the throw above.
                            synchronized(updatingStyleLock) {
                                loadingStyleUri = ""
                                _syncUpdateStyle(style)
                            }
                            // When another target is waiting, this style is skipped entirely, so
                            // its modifiers, commands and callbacks are not applied. The next load
                            // is then delayed about a full second, because prevStyleLoadTime was
                            // just reset.
                            if (desiredStyleUri != "") {
                                // No callback is passed, because the pending target's callbacks
                                // were queued when it was requested.
                                setStyleUri(desiredStyleUri, context)
                            } else {
                                styleModifiers.forEach {
                                    it.applyUpdates(
                                        style,
                                        context
                                    )
                                }
                                // Commands and callbacks run after the modifiers, so the callbacks
                                // see the rebuilt layers.
                                redoCommands(style)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The short delay and main-thread post run the replay after the load callback returns;
     * callbacks run last, once every recorded source and layer exists again.
     */
    private fun redoCommands(updatedStyle: Style) {
        doDelayed(10) {
            doOnMain {
                synchronized(updatingStyleLock) {
                    _syncReapplyExtraLayers(updatedStyle)
                    _syncDoSetStyleCallbacks()
                }
            }
        }
    }

    private fun _syncUpdateStyle(updatedStyle: Style) {
        currentStyleUri = updatedStyle.uri
        updatingStyle.set(false)
    }

    /**
     * A freshly loaded style lacks the sources and layers added at run time, so every recorded
     * command is applied again.
     */
    private fun _syncReapplyExtraLayers(updatedStyle: Style) {
        styleCommands.forEach {
            it.apply(updatedStyle)
        }
    }

    internal enum class CommandOperation {
        Add,
        Remove,
        Set
    };

    private enum class CommandDomain {
        Source,
        Layer
    }

    /**
     * domain plus domainId is the key _syncPushCommand uses to merge commands for the same source
     * or layer.
     */
    private abstract class StyleCommand(
        val domain: CommandDomain,
        val domainId: String,
        val operation: CommandOperation
    ) {
        abstract fun apply(style: Style)
    }

    private class RemoveSourceCommand(
        val sourceID: String
    ) : StyleCommand(CommandDomain.Source, sourceID, CommandOperation.Remove) {
        override fun apply(style: Style) {
            // Only throwables of type Error are caught and logged; exceptions propagate to the
            // caller of apply.
            try {
                style.removeSource(sourceID)
            } catch (e: Error) {
                println("StyleHelper:Ignoring remove source error: $e")
            }
        }
    }

    private class AddSourceCommand(val proxySource: ProxySource) :
        StyleCommand(CommandDomain.Source, proxySource.id, CommandOperation.Add) {
        override fun apply(style: Style) {
            val existing = style.getSource(proxySource.id)
            // Whenever any source already has this id, nothing is added and a message is printed.
            if (existing == proxySource) {
                println("StyleHelper:Can't add source: same source already added: ${proxySource.id}")
            } else if (existing != null) {
                println("StyleHelper:Different source with same id already added: ${proxySource.id}")
            } else {
                style.addSource(proxySource.asSource())
            }
        }

        override fun toString(): String {
            return "AddSource[${proxySource}]"
        }
    }


    private class RemoveLayerCommand(
        val layerID: String
    ) : StyleCommand(CommandDomain.Layer, layerID, CommandOperation.Remove) {
        override fun apply(style: Style) {
            style.removeLayer(layerID)
        }
    }


    private open class AddLayer(val proxyLayer: ProxyLayer) :
        StyleCommand(CommandDomain.Layer, proxyLayer.id, CommandOperation.Add) {
        /**
         * Both empty branches fall through to false, so any existing layer with this id blocks the
         * add and replays never duplicate it.
         */
        fun okToAddLayer(style: Style): Boolean {
            val existingLayer = style.getLayer(proxyLayer.id)
            if (existingLayer != null) {
                if (existingLayer == proxyLayer) {
                } else {
                }
                return false
            }
            return true
        }

        override fun apply(style: Style) {
            if (okToAddLayer(style)) {
                style.addLayer(proxyLayer.asLayer())
            }
        }
    }

    /**
     * The below anchor is preferred; if it is missing the above anchor is used, and with neither
     * the layer goes on top of the stack.
     */
    private class AddLayerBelowOrAbove(
        proxyLayer: ProxyLayer,
        val below: String,
        val above: String
    ) : AddLayer(proxyLayer) {
        override fun apply(style: Style) {
            if (okToAddLayer(style)) {
                if (style.getLayer(below) != null) {
                    style.addLayerBelow(proxyLayer.asLayer(), below)
                } else if (style.getLayer(above) != null) {
                    style.addLayerAbove(proxyLayer.asLayer(), above)
                } else {
                    style.addLayer(proxyLayer.asLayer())
                }
            }
        }
    }

    /**
     * Tries above, then orAbove, then the top of the stack.
     */
    private class AddLayerAbove(
        proxyLayer: ProxyLayer,
        val above: String,
        val orAbove: String? = null
    ) : AddLayer(proxyLayer) {
        override fun apply(style: Style) {
            if (okToAddLayer(style)) {
                if (style.getLayer(above) != null) {
                    style.addLayerAbove(proxyLayer.asLayer(), above)
                } else if (orAbove != null && style.getLayer(orAbove) != null) {
                    style.addLayerAbove(proxyLayer.asLayer(), orAbove)
                } else {
                    style.addLayer(proxyLayer.asLayer())
                }
            }
        }
    }

    /**
     * Falls back to the top of the stack when the anchor layer is absent.
     */
    private class AddLayerBelow(proxyLayer: ProxyLayer, val below: String) :
        AddLayer(proxyLayer) {
        override fun apply(style: Style) {
            if (okToAddLayer(style)) {
                if (style.getLayer(below) != null) {
                    style.addLayerBelow(proxyLayer.asLayer(), below)
                } else {
                    style.addLayer(proxyLayer.asLayer())
                }
            }
        }
    }


    /**
     * Minimum gap in milliseconds between the end of one style load and the start of the next.
     */
    val minWaitTimeBetweenStyleLoads = 1000L
    /**
     * Wall-clock time in milliseconds of the last finished load; 0 before any load.
     */
    var prevStyleLoadTime = 0L

    /**
     * Keeps the list minimal per id: Add replaces every earlier command for that id, and Set
     * replaces only earlier Sets. Remove deletes earlier commands for that id and is stored itself
     * only if no Add was among them.
     */
    private fun _syncPushCommand(command: StyleCommand) {
        val sames =
            styleCommands.filter { it.domain == command.domain && it.domainId == command.domainId }
        var dontAdd = false
        when (command.operation) {
            CommandOperation.Add -> {
                styleCommands.removeAll(sames)
            }
            CommandOperation.Set -> {
                styleCommands.removeAll(sames.filter { it.operation == CommandOperation.Set })
            }
            CommandOperation.Remove -> {
                val onlyAdds = sames.filter { it.operation == CommandOperation.Add }
                styleCommands.removeAll(sames)
                // Add "x" then Remove "x" leaves neither command, whereas a Remove with no
                // recorded Add is kept and replayed on each style.
                if (onlyAdds.isNotEmpty()) {
                    dontAdd = true
                }
            }
        }
        if (!dontAdd) {
            styleCommands.add(command)
        }
    }

    /**
     * Recording happens on the main thread under the lock. During a load the command is only
     * stored; the replay after the load applies it.
     */
    private fun addCommand(command: StyleCommand) {
        doOnMain {
            synchronized(updatingStyleLock) {
                _syncPushCommand(command)
                if (!updatingStyle.get()) {
                    mostRecentStyle?.let { command.apply(it) }
                }
            }
        }
    }

    fun addSource(proxySource: ProxySource) {
        addCommand(AddSourceCommand(proxySource))
    }

    fun addLayerBelowOrAbove(proxyLayer: ProxyLayer, below: String, above: String) {
        addCommand(AddLayerBelowOrAbove(proxyLayer, below, above))
    }

    fun addLayerAbove(proxyLayer: ProxyLayer, above: String, orAbove: String? = null) {
        addCommand(AddLayerAbove(proxyLayer, above, orAbove))
    }

    fun addLayerBelow(proxyLayer: ProxyLayer, below: String) {
        addCommand(AddLayerBelow(proxyLayer, below))
    }

    /**
     * True for any recorded command with that id, including a stored Remove.
     */
    private fun hasProxyItem(domain: CommandDomain, domainId: String) =
        styleCommands.find { it.domain == domain && it.domainId == domainId } != null

    fun hasProxyLayer(layerID: String) = hasProxyItem(CommandDomain.Layer, layerID)

    /**
     * One GeoJSON source per sourceID, created by the first line layer that names it and shared by
     * later ones.
     */
    val mapLineSourceIdToSource: MutableMap<String, GeoJsonProxySource> = mutableMapOf()

    private fun _createLineLayer(
        lineLayerID: String,
        sourceID: String,
        lineProps: List<PropertyValue<out Any>>
    ): ProxyLayer {
        // The source command is recorded before the caller records the layer, so replays add the
        // source first.
        if (mapLineSourceIdToSource[sourceID] == null) {
            val geoJsonSource =
                GeoJsonProxySource(sourceID, FeatureCollection.fromFeatures(listOf()))
            addSource(geoJsonSource)
            mapLineSourceIdToSource[sourceID] = geoJsonSource
        }
        // Only builds the layer; the calling method records it with its placement rule.
        val proxyLayer = ProxyLineLayer(lineLayerID, sourceID).withProperties(*lineProps.toTypedArray())
        return proxyLayer
    }

    fun createLineLayerBelowOrAbove(
        lineLayerID: String,
        sourceID: String,
        lineProps: List<PropertyValue<out Any>>,
        belowLayer: String,
        aboveLayer: String,
    ) {
        val proxyLayer = _createLineLayer(lineLayerID, sourceID, lineProps)
        addLayerBelowOrAbove(proxyLayer, belowLayer, aboveLayer)
    }

    fun createLineLayerBelow(
        lineLayerID: String,
        sourceID: String,
        lineProps: List<PropertyValue<out Any>>,
        belowLayer: String
    ) {
        val proxyLayer = _createLineLayer(lineLayerID, sourceID, lineProps)
        addLayerBelow(proxyLayer, belowLayer)
    }

    /**
     * Does nothing for a sourceID that no line-layer method created.
     */
    fun setLineSourceGeoJson(sourceID: String, featureCollection: FeatureCollection) {
        val proxySource = mapLineSourceIdToSource[sourceID]
        proxySource?.setGeoJson(featureCollection)
    }

    fun setLineSourceGeoJson(sourceID: String, locs: List<LatLng>) =
        setLineSourceGeoJson(sourceID, locs.toFeatureCollection())

    fun clearLineSourceGeoJson(sourceID: String) =
        setLineSourceGeoJson(sourceID, FeatureCollection.fromFeatures(listOf()))

    /**
     * Matches only a recorded add-source command, so an id with only a Remove, or none at all,
     * gives null.
     */
    fun getProxySource(sourceID: String): ProxySource? {
        return styleCommands.find {
            it.domain == CommandDomain.Source &&
                    it.domainId == sourceID &&
                    it.operation == CommandOperation.Add &&
                    it is AddSourceCommand
        }?.let {
            val proxySourceCommand = it as AddSourceCommand?
            proxySourceCommand?.proxySource
        }
    }

    companion object {
        /**
         * One helper per MapboxMap, so layers and commands recorded for a map are shared by every
         * caller. A helper holds its map only weakly, so it goes with its map.
         */
        private var styleHelperMap: MutableMap<MapboxMap, StyleHelper> = WeakHashMap()

        /**
         * Synchronized so that two threads asking for the same map get the same helper.
         */
        @Synchronized
        fun _getOrCreateHelper(mapboxMap: MapboxMap): StyleHelper {
            return styleHelperMap.get(mapboxMap) ?: run {
                val newHelper = StyleHelper(mapboxMap)
                styleHelperMap[mapboxMap] = newHelper
                newHelper
            }
        }

        fun getFrom(mapboxMap: MapboxMap): StyleHelper {
            return _getOrCreateHelper(mapboxMap)
        }

        /**
         * The helper is delivered once getMapAsync hands over the map.
         */
        fun getFrom(mapView: MapView, callback: (StyleHelper) -> Unit) {
            mapView.getMapAsync { mapboxMap ->
                callback.invoke(_getOrCreateHelper(mapboxMap))
            }
        }
    }
}
