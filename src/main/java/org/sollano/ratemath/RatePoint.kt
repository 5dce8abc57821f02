package org.sollano.ratemath

/**
 * One glucose reading: [sgv] mg/dL taken at [epochMillis].
 */
data class RatePoint(val epochMillis: Long, val sgv: Int)
