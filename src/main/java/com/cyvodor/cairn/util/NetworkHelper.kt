/*
 * Turns the carrier name reported by the telephony service into a display name. getNetwork reads
 * the operator name and passes it to fixNetworkName, which trims it and looks it up
 * case-insensitively in a table of known spellings. If the name is not in the table, it is
 * returned as reported, and missing or blank names become defaultNetworkName.
 */
package com.cyvodor.cairn.util

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

class NetworkHelper {
    companion object {

        /**
         * The table below copies this value once at initialization, so reassigning it later does
         * not change entries such as "unknown".
         */
        var defaultNetworkName = "Unknown"

        // Commonly encountered names
        private val networkNameCorrections = mapOf(
                "three" to "3",
                "airtel" to "AirTel",
                "bell | mobily" to "Bell",
                "boost mobile" to "Boost",
                "cc network" to "CC",
                "1o1o / csl" to "CSL",
                "csl" to "CSL",
                "csl." to "CSL",
                "csl\uff0e" to "CSL",
                "digi" to "DiGi",
                "entel pcs" to "Entel",
                "entel" to "Entel",
                "fido" to "Fido",
                "movistar" to "Movistar",
                "orange" to "Orange",
                "verizon wireless" to "Verizon",
                "verizon" to "Verizon",
                "virgin mobile" to "Virgin",
                "xfinity mobile" to "Xfinity Mobile",
                "android" to defaultNetworkName,
                "carrier" to defaultNetworkName,
                "extended network" to defaultNetworkName,
                "home" to defaultNetworkName,
                "ipad" to defaultNetworkName,
                "roam" to defaultNetworkName,
                "roaming" to defaultNetworkName,
                "samsung" to defaultNetworkName,
                "searching for service" to defaultNetworkName,
                "unknown" to defaultNetworkName,
                "xm wifi" to defaultNetworkName
        )

        fun fixNetworkName(name:String?): String {
            if (name.isNullOrBlank()) return defaultNetworkName
            val n = name.trim()
            // Lookup needs an exact match after trimming and lowercasing, so "  HOME " maps to the
            // default name. An unlisted name comes back trimmed but with its case kept.
            val lower = n.toLowerCase(Locale.getDefault())
            val fixed = networkNameCorrections[lower]
            return fixed ?: n
        }

        fun getNetwork(context: Context): String {
            // A null service yields the default name instead of failing.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            val network = if (tm != null) fixNetworkName(tm.networkOperatorName) else defaultNetworkName
            return network
        }
    }
}
