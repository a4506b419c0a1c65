/*
 * Snowshoe estimator reusing HikeEstimator unchanged with one mph speed.
 */
package com.cyvodor.cairn.util

class SnowshoeEstimator(mph: Double) : HikeEstimator(mph) {

}
