package org.sollano.ratemath

/**
 * One step of [RateMath.projectWithDecay]: the projected [value] [minutesAhead] from now.
 */
data class DecayedPoint(val minutesAhead: Int, val value: Int)
