/*
 * Shortens carrier names to one-character codes and expands them back, using a fixed table and its
 * reverse. Encoding a name that itself equals a code prefixes it with "!", and decoding strips
 * that prefix, so such a name round-trips unchanged.
 */
package com.cyvodor.cairn.util

class CarrierEncoder {

    companion object {
        val carrierShortcuts: Map<String, String> by lazy { mapOf(
            "2" to "2degrees",
            "A" to "AT&T",
            "C" to "CC",
            "B" to "Bell",
            "E" to "EE",
            "D" to "Digi",
            "G" to "Grameenphone",
            "F" to "Free",
            "K" to "Koodo",
            "O" to "O2",
            "N" to "Ncell",
            "S" to "Sprint",
            "R" to "Rogers",
            "U" to "U．S． Cellular",
            "T" to "T-Mobile",
            "W" to "WOM",
            "V" to "Verizon",
            "X" to "XFINITY Mobile",
            "c" to "cricket",
            "e" to "entel",
            "g" to "giffgaff",
            "f" to "fido",
            "m" to "movistar",
            "v" to "vodafone UK",
        ) }

        val mapShortcutTocarrier: Map<String, String>
            get() = carrierShortcuts

        /**
         * Reverse of the table, built lazily on first use; the values are distinct, so no code is
         * lost.
         */
        val mapCarrierToShortcut: Map<String, String> by lazy { mapShortcutTocarrier.entries.associate{ (k,v) -> v to k } }

        fun decodeCarrierName(input: String): String {

            // An escaped name comes back without its "!", even when the rest is a code.
            if (input.startsWith("!")) {
                return input.substring(1)
            } else if (mapShortcutTocarrier.containsKey(input)) {
                // decode carrier OK
                return mapShortcutTocarrier.get(input) ?: input
            }
            return input
        }

        fun encodeCarrierName(carrier: String): String {

            // Example: "Bell" encodes to "B", while a carrier literally named "B" becomes "!B" so
            // decoding does not read it as Bell.
            if (mapCarrierToShortcut.containsKey(carrier)) {
                // we found it encode
                return mapCarrierToShortcut.get(carrier) ?: carrier
            }
            else if (mapShortcutTocarrier.containsKey(carrier)) {
                // this would conflict so add shortcut prefix
                return "!$carrier"
            }
            return carrier;
        }
    }
}
