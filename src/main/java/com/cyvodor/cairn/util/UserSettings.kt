package com.cyvodor.cairn.util

import android.content.Context

class UserSettings {

    var units: String = ""

    // Determines the units from the "UNITS_PREF" string pref, or from the SIM country when it is neither
    // "miles" nor "km". Stores the result in "this.units"; in the latter case also writes it back to the pref.
    fun setUnitPreference(context: Context) {
        if ( context.stringPref["UNITS_PREF"] == "miles" ) {
            units = "miles"
        } else if ( context.stringPref["UNITS_PREF"] == "km" ) {
            units = "km"
        } else {
            // Only SIM countries in the list default to miles; any other code, or none, gives km.
            val simCountry = context.getSimCountryCode()
            val milesCountryCodes = mutableListOf("US", "MM", "GB", "UM")
            units = if ( milesCountryCodes.contains(simCountry) ) {
                "miles"
            } else {
                "km"
            }
            // The result is saved so later calls read the pref and skip the SIM lookup.
            context.stringPref["UNITS_PREF"] = units
        }
    }

}
