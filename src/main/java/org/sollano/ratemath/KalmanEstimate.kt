package org.sollano.ratemath

/**
 * One [KalmanRateEstimator] state: the filtered value and rate with their standard deviations.
 */
data class KalmanEstimate(
    val value: Double,
    val ratePerMinute: Double,
    val valuePredictionStdDev: Double,
    val ratePredictionStdDev: Double,
)
