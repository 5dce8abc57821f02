package org.sollano.ratemath

/** The shape of the recent glycemic slope, as [RateMath.assessRateTrajectory] judges it. */
enum class TrajectoryKind {
    CONSISTENT,
    NOISY,
    DECELERATING,
}

/**
 * A judged slope: its [kind] and, when decelerating, the average per-step change of the rate.
 */
data class Trajectory(val kind: TrajectoryKind, val avgDeltaPerStep: Double)
