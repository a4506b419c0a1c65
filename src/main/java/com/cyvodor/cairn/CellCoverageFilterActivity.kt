package com.cyvodor.cairn

/**
 * Maps raw carrier codes to display names. Matching is exact and case-sensitive.
 */
fun carrierCodeToDisplayName(code: String): String {
    // Dictionary for carrier code and display names
    val displayNames = mapOf(
        "Telstra" to "Telstra",
        "OPTUS" to "Optus",
        "voda AU" to "Vodafone Australia",
        "Koodo" to "Koodo",
        "TELUS" to "Telus",
        "Rogers" to "Rogers",
        "fido" to "Fido",
        "EE" to "EE",
        "vodafone UK" to "Vodafone UK",
        "O2" to "O2",
        "Three" to "Three",
        "CC" to "Consumer Cellular",
        "TFW" to "TracFone",
        "cricket" to "Cricket",
        "AIS" to "AIS Mobile",
        "entel" to "Entel",
        "U. S. Cellular" to "U.S. Cellular",
        "vf es" to "Vodafone Spain",
        "Telenor HU" to "Telenor Hungary",
        "XFINITY Mobile" to "Xfinity",
        "CELCOM" to "Celcom",
        "VIVO" to "Vivo",
        "movistar" to "Movistar",
        "vodafone HU" to "Vodafone Hungary",
        "etisalet" to "Etisalat",
        "VODAFONE TR" to "Vodafone Turkey",
        "mt:s" to "MTS",
    )
    if (displayNames.containsKey(code)) {
        // The `?: code` only satisfies nullability, because containsKey has already been checked.
        return displayNames[code] ?: code
    }
    // Unknown codes are shown exactly as given.
    return code
}
