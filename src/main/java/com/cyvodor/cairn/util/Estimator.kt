/*
 * Estimator adds nothing and passes mph straight to HikeEstimator.
 */
package com.cyvodor.cairn.util

class Estimator(mph: Double) : HikeEstimator(mph)
