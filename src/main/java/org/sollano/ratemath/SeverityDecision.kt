package org.sollano.ratemath

/**
 * Alert severity decision.
 *
 * - `projected15m` - the 15-minute projection.
 * - `projectedExtended` - the projection at the extended horizon, null when there is none.
 */
data class SeverityDecision(
    val severity: String,
    val projected15m: Int,
    val projectedExtended: Int?,
    val trajectory: Trajectory,
    val isDampened: Boolean,
)
