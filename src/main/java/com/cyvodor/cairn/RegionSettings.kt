/*
 * Describes a map region by name, bounds and map version, and turns it to and from UTF-8 JSON
 * bytes through Gson; fromMetadata reverses toMetadata.
 */
package com.cyvodor.cairn

import com.google.gson.Gson
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import java.nio.charset.Charset

data class RegionSettings(val name: String,
                          val bounds: LatLngBounds,
                          val mapVersion: Int = MapVersion.Topo_v1.value)  {
    /**
     * The text form leaves out bounds.
     */
    override fun toString(): String {
        return "RegionSettings{" +
                "name=" + name +
                ", mapVersion=" + mapVersion +
                '}'
    }

    fun toMetadata(): ByteArray {
        val json = Gson().toJson(this)
        return json.toByteArray(charset=Charset.forName(JSON_CHARSET))
    }

    companion object {
        val JSON_CHARSET = "UTF-8"
        fun fromMetadata(bytes : ByteArray) : RegionSettings {
            val json = String(bytes,  charset=Charset.forName(JSON_CHARSET))
            return Gson().fromJson(json, RegionSettings::class.java)
        }
    }
}
