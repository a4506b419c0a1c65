/*
 * Shrinks a set of lines of any point type. It first trims them with RandTrim at a limit of 200,
 * then runs RDP toward about 20 points shared among the lines. Any exception in either stage makes
 * simplifyMulti return the input unchanged.
 */
package com.cyvodor.cairn.util

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds

class SimplifyMultiLine {
    companion object {
        fun <T> simplifyMulti(multiLineInput: List<List<T>>, getLat: (T) -> Double, getLng: (T) -> Double): List<List<T>> {
            try {
                //first, randomly trim the lines down (limit 200)
                val randTrim = RandTrim.randTrimMulti(multiLineInput, 200, getLat, getLng)

                //now, run simplification over the lines to get them to about 20 points in total
                return simplifyMultiLine(randTrim, 20, getLat, getLng)
            }
            catch(e:Throwable) {
                return multiLineInput;
            }
        }

        private fun <T> getBounds(multiLineInput: List<List<T>>, getLat: (T) -> Double, getLng:(T)->Double): LatLngBounds {
            val bounds = LatLngBounds.Builder()

            for (line in multiLineInput) {
                for (point in line) {
                    bounds.include(LatLng(getLat(point), getLng(point)))
                }
            }
            return bounds.build()
        }

        private fun <T> simplifyMultiLine(multiLineInput: List<List<T>>, maxLength: Int, getLat: (T) -> Double, getLng: (T) -> Double): List<List<T>> {
            var totalPoints = 0

            for (line in multiLineInput) {
                totalPoints += line.size
            }

            // At or under the limit, the input list itself is returned.
            if (totalPoints > maxLength) {
                val newLines = ArrayList<List<T>>()
                val simplifier = SimplifyGeneric(getLat, getLng)

                for (line in multiLineInput) {
                    // Each line's share is proportional to its size, using integer division: with
                    // 20 allowed and 100 points in total, a 30-point line gets 6.
                    // simplifyToNumPoints raises any share below 4 to 4, so the total can exceed
                    // maxLength.
                    val newLength = maxLength * line.size / totalPoints
                    val newLine = simplifier.simplifyToNumPoints(line, newLength)
                    newLines.add(newLine)

                }

                return newLines
            } else {
                return multiLineInput
            }
        }

    }

}
