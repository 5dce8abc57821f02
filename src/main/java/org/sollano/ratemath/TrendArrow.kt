/*
 * Buckets a glucose rate in mg/dL/min into seven arrows, from fastest rise to fastest fall, using
 * three symmetric thresholds. Each arrow also carries an icon rotation, a double flag, a text
 * symbol and a trend name string.
 */
package org.sollano.ratemath

/**
 * Trend arrow indicator based on glucose rate of change.
 * Pure Kotlin — no Android dependencies.
 */
enum class TrendArrow(
    /** Rotation angle in degrees for the arrow icon. */
    val rotationDegrees: Float,
    /** Whether this is a double-up or double-down arrow. */
    val isDouble: Boolean,
    /** Unicode arrow symbol for text display. */
    val symbol: String,
    /** Trend name string (e.g. "FortyFiveUp"). */
    val nameString: String,
) {
    /**
     * DOUBLE_UP and UP share rotation 0, and DOWN and DOUBLE_DOWN share 180, so isDouble is what
     * tells each pair apart.
     */
    DOUBLE_UP(0f, true, "⇈", "DoubleUp"),
    UP(0f, false, "↑", "SingleUp"),
    SLOWLY_RISING(45f, false, "↗", "FortyFiveUp"),
    FLAT(90f, false, "→", "Flat"),
    SLOWLY_FALLING(135f, false, "↘", "FortyFiveDown"),
    DOWN(180f, false, "↓", "SingleDown"),
    DOUBLE_DOWN(180f, true, "⇊", "DoubleDown");

    companion object {
        // Thresholds in mg/dL/min
        const val FLAT_THRESHOLD = 0.5
        const val MODERATE_THRESHOLD = 1.5
        const val FAST_THRESHOLD = 3.0

        /**
         * Derive the trend arrow from a glucose rate of change.
         * Thresholds: |rate| < 0.5 = Flat, < 1.5 = 45°, < 3.0 = Single, >= 3.0 = Double
         */
        fun fromRate(rateMgDlPerMin: Double?): TrendArrow {
            if (rateMgDlPerMin == null) return FLAT
            // Branches are checked top to bottom, so each bound is the lower edge of its bucket.
            // Rising bounds are inclusive and falling bounds exclusive: 0.5 gives SLOWLY_RISING,
            // but -0.5 gives SLOWLY_FALLING, and -3.0 gives DOUBLE_DOWN.
            return when {
                rateMgDlPerMin >= FAST_THRESHOLD -> DOUBLE_UP
                rateMgDlPerMin >= MODERATE_THRESHOLD -> UP
                rateMgDlPerMin >= FLAT_THRESHOLD -> SLOWLY_RISING
                // A NaN rate fails every comparison and falls through to DOUBLE_DOWN.
                rateMgDlPerMin > -FLAT_THRESHOLD -> FLAT
                rateMgDlPerMin > -MODERATE_THRESHOLD -> SLOWLY_FALLING
                rateMgDlPerMin > -FAST_THRESHOLD -> DOWN
                else -> DOUBLE_DOWN
            }
        }

        /**
         * Derive trend arrow, preserving unknown (null) as no arrow.
         * Returns null if the rate is null or not finite.
         */
        fun fromKnownRate(rateMgDlPerMin: Double?): TrendArrow? {
            // Rejecting non-finite rates keeps NaN from reaching fromRate, where it would become
            // DOUBLE_DOWN and positive infinity would become DOUBLE_UP.
            if (rateMgDlPerMin == null || !rateMgDlPerMin.isFinite()) return null
            return fromRate(rateMgDlPerMin)
        }
    }
}
