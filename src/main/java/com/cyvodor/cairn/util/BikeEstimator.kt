/*
 * Bike estimator that adds nothing beyond the uphill and downhill mph.
 */
package com.cyvodor.cairn.util

class BikeEstimator(mphUp: Double, mphDown: Double) : UpDownTravelTimeEstimator(mphUp, mphDown)
