/*
 * A HikeEstimator subclass that adds no behavior of its own.
 */
package com.cyvodor.cairn.util

class HorsebackEstimator(mph: Double): HikeEstimator(mph) {
}
