package com.cyvodor.cairn.util

class Geometry {
    companion object {
        /**
         * Exact definitions: 1 foot is 0.3048 m, 1 mile is 1609.344 m.
         */
        const val metersPerFoot = 0.3048
        const val metersPerMile = 1609.344
    }
}
