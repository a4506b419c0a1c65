/*
 * A travel-time estimator built entirely from its up and down speeds.
 */
package com.cyvodor.cairn.util

class RunEstimator(mphUp: Double, mphDown: Double)
    : UpDownTravelTimeEstimator(mphUp, mphDown)
