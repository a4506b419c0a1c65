/*
 * Defines the map styles as enum constants, each with a fixed integer code and a style URL read
 * from string resources. Lookups convert a code or a URL back to a constant, returning null when
 * there is not exactly one match.
 */
package com.cyvodor.cairn

import android.content.Context

/**
 * value is the stored code, and fromInt matches on it rather than on the ordinal.
 */
enum class MapVersion(val value: Int) {
    Topo_v1(0),
    Satellite(1),
    Topo_v2(2);

    /**
     * The when covers every constant, so a new constant will not compile until it has a branch
     * here.
     */
    fun toStyleUri(context: Context): String {
        return when (this) {
            Topo_v1 -> {
                context.resources.getString(R.string.mapbox_style_url_production_topo)
            }
            Satellite -> {
                context.resources.getString(R.string.mapbox_style_url_production_satellite_v2)
            }
            Topo_v2 -> {
                context.resources.getString(R.string.mapbox_style_url_production_topo_v2)
            }
        }
    }

    val isSatellite: Boolean get() {
        return this == Satellite
    }

    val isTopo: Boolean get() {
        // True for both Topo_v1 and Topo_v2, since only Satellite counts as satellite.
        return !this.isSatellite
    }

    fun toInt(): Int {
        return this.value
    }

    companion object {
        /**
         * Topo_v1 is not a current choice, yet its code and URL still resolve through fromInt and
         * fromUri.
         */
        val currentTopo = Topo_v2
        val currentSatellite = Satellite

        fun fromIntValidated(value: Int): MapVersion {
            // Throws Error rather than Exception, so a catch (e: Exception) block will not catch a
            // bad code.
            return this.fromInt(value) ?: throw Error("Could not find value ${value}")
        }

        /**
         * For example, fromInt(2) returns Topo_v2 and fromInt(5) returns null.
         */
        fun fromInt(value: Int): MapVersion? {
            val resource = MapVersion.values().filter { mapVersion ->
                mapVersion.value == value
            }

            // Exactly one match, otherwise null
            if (resource.size == 1) {
                return resource[0]
            } else {
                return null
            }
        }

        /**
         * Compares against each constant's resolved resource string, so if two constants resolve
         * to the same URL, neither is returned.
         */
        fun fromUri(value: String, context: Context): MapVersion? {
            val resource = MapVersion.values().filter { mapVersion ->
                mapVersion.toStyleUri(context) == value
            }

            // Exactly one match, otherwise null
            if (resource.size == 1) {
                return resource[0]
            } else {
                return null
            }
        }
    }
}
