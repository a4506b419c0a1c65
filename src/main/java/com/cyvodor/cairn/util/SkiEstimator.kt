/*
 * Up/down travel time estimator for skiing, using separate uphill and downhill mph.
 */
package com.cyvodor.cairn.util

class SkiEstimator (mphUp: Double, mphDown: Double) : UpDownTravelTimeEstimator(mphUp, mphDown) {

}
