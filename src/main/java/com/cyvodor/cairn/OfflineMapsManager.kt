package com.cyvodor.cairn

import com.mapbox.mapboxsdk.offline.OfflineRegion

/**
 * Parsed from the region's metadata on every access; nothing is cached.
 */
val OfflineRegion.settings
    get() = RegionSettings.fromMetadata(metadata)
