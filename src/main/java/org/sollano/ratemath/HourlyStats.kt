package org.sollano.ratemath

/**
 * Glucose statistics of one hour of the day in a [PersonalBaseline].
 */
data class HourlyStats(val mean: Double, val stdDev: Double, val count: Int)
