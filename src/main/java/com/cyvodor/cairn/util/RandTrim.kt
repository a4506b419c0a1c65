package com.cyvodor.cairn.util

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

class RandTrim {

    companion object {
        // Pseudo random int in range, with a seed
        fun randInt(min: Int, max: Int, seed: Double): Int {
            // Adding 0.314098 keeps a zero seed off an integer; the fractional part of the scaled
            // value picks the offset. Example: seed 0 gives 4.083274, fraction 0.083274.
            val a = (abs(seed) + 0.314098) * 13
            val decimal = a - floor(a)

            // Result is in [min, max), and equals min when max equals min.
            return floor(decimal * (max - min)).toInt() + min
        }

        fun <T> randTrim(
            input: List<T>,
            maxLength: Int,
            getLat: (T) -> Double,
            getLng: (T) -> Double
        ): List<T> {
            // Lists already short enough, or with at most two points, come back as the same
            // instance, not a copy.
            if (input.count() <= maxLength || input.count() <= 2) { return input }

            val output = mutableListOf<T>()
            output.add(input[0])

            // Add a random select point by moving down the list, sampling
            // a random point from each equal sized section.
            if (maxLength <= 2) { output.add(input[input.count() - 1]) }
            else {
                // Integer division leaves trailing points unsampled. Example: 102 inputs,
                // maxLength 12 gives sliceLen 10.
                val sliceLen = (input.count() - 2) / (maxLength - 2)
                // Loop starts at 1, so one section is skipped and the output holds maxLength - 1
                // points.
                for (i in 1 until (maxLength - 2)) {
                    val pt = input[i * sliceLen + 1]
                    // Seeding from the slice's first coordinate makes the same track trim the same
                    // way each time.
                    val seed = getLat(pt) + getLng(pt)

                    output.add(input[randInt(i * sliceLen + 1, (i + 1) * sliceLen + 1, seed)])
                }
                output.add(input[input.count() - 1])
            }

            return output
        }


        fun <T> randTrimMulti(
            multiLineInput: List<List<T>>,
            maxLength: Int,
            getLat: (T) -> Double,
            getLng: (T) -> Double
        ): List<List<T>> {
            val inSize = childLengthSum(multiLineInput)
            val output = mutableListOf<List<T>>()

            for (i in multiLineInput) {
                // When the total is too long, give each longer polyline a share of maxLength
                // proportional to its length, then randTrim it
                val adjMaxLen = if (inSize > maxLength && i.count() > 10) {
                    (i.count() * maxLength.toDouble() / inSize).roundToInt()
                } else { i.count() }

                output.add(randTrim(i, adjMaxLen, getLat, getLng))
            }

            return output
        }

        /**
         * Total point count across all lines; zero for an empty list.
         */
        fun childLengthSum(multiLineInput: List<List<*>>): Int {
            var inSize = 0
            for (i in multiLineInput) { inSize += i.count() }

            return inSize
        }
    }
}
