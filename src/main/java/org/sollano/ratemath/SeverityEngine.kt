package org.sollano.ratemath

/**
 * Red, yellow or none for a reading, from its value, its 15-minute projection and a fast fall or
 * rise.
 */
object SeverityEngine {

    fun classify(value: Int, ratePerMin: Double?): SeverityDecision {
        val rate = ratePerMin?.takeIf { !it.isNaN() }
        // Without a rate the projection is the value itself.
        val p15 = RateMath.projectForDisplay(value, rate ?: 0.0, 15.0)
        val fastFall = rate != null && rate <= -1.5 && value <= 180
        val fastRise = rate != null && rate >= 2.0 && value >= 130
        val severity = if (value <= 70 || value >= 250 || p15 <= 65 || p15 >= 260) {
            "red"
        } else if (value < 80 || p15 < 80 || fastFall || fastRise || value in 180..249 || p15 >= 180) {
            "yellow"
        } else {
            "none"
        }
        return SeverityDecision(
            severity = severity,
            projected15m = p15,
            projectedExtended = rate?.let { RateMath.projectForDisplay(value, it, 30.0) },
            trajectory = Trajectory(TrajectoryKind.CONSISTENT, 0.0),
            isDampened = false,
        )
    }
}
