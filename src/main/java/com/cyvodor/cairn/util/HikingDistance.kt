/*
 * Converts a crow-flies distance plus an elevation change into an estimated walking distance. It
 * does this by piecewise-linear interpolation over a table of points, each pairing a grade in
 * meters per km with meters walked per km.
 */
package com.cyvodor.cairn.util

import kotlin.math.absoluteValue

class HikingDistance {
    companion object {
        // Returns the hiking distance from 'crowFliesMeters' meters of crow flies distance and 'elevationChangeMeters' meters of elevation
        // Distance in meters
        val kmElevToDistPoints = listOf(
            listOf( 11.30928695, 1199.008013 ),
            listOf( 98.77111778, 1271.333939 ),
            listOf( 400.6032905, 1830.667199 ),
            listOf( 681.7434496, 2249.701451 )
        )

        fun from(crowFliesMeters: Double, elevationChangeMeters: Double): Double {
            // Returning early also avoids dividing by zero in the grade.
            if (crowFliesMeters < 0.5) return crowFliesMeters // too short for a meaningful grade

            // Uses the absolute change, so descents count like climbs; e.g. 100 m over 1000 m
            // gives a grade of 100.
            val grade = elevationChangeMeters.absoluteValue * 1000 / crowFliesMeters

            // Grades up to the second point use the first segment and grades from the next-to-last
            // point use the last segment, extrapolating beyond the table ends.
            val line = when {
                grade <= kmElevToDistPoints[1][0] -> 0
                grade >= kmElevToDistPoints[kmElevToDistPoints.size - 2][0] -> kmElevToDistPoints.size - 2
                else -> (1..kmElevToDistPoints.size - 1).first { grade >= kmElevToDistPoints[it][0] }
            }

            val slope = (kmElevToDistPoints[line+1][1] - kmElevToDistPoints[line][1]) / (kmElevToDistPoints[line+1][0] - kmElevToDistPoints[line][0])
            val intercept = kmElevToDistPoints[line][1] - kmElevToDistPoints[line][0] * slope

            // E.g. a grade of 100 falls in segment 1, giving about 1273.6 m per km, so 1000 m
            // yields about 1273.6 m.
            return ((slope * grade + intercept) * crowFliesMeters ) / 1000.0
        }
    }
}
