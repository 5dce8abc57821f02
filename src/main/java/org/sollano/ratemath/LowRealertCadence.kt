/*
 * Maps a glucose reading to the longest allowed gap between repeated low alerts, using two fixed
 * floors.
 */
package org.sollano.ratemath

/**
 * Low-glucose re-alert cadence.
 *
 * The cadence is 10 minutes below 70 mg/dL and 5 minutes below 55 mg/dL.
 */
object LowRealertCadence {
    /** Below this, the 5-minute re-alert cadence applies. */
    const val SEVERE_FLOOR_MGDL: Int = 55

    /** Below this, the 10-minute re-alert cadence applies. */
    const val LOW_FLOOR_MGDL: Int = 70

    /** Re-alert interval below the severe floor. */
    const val SEVERE_FLOOR_REALERT_MINUTES: Long = 5L

    /** Re-alert interval from the severe floor up to, but not including, the low floor. */
    const val LOW_FLOOR_REALERT_MINUTES: Long = 10L

    /**
     * Maximum re-alert gap in milliseconds for [sgv], or null when [sgv] is
     * not a positive value below the low floor.
     */
    fun maxGapMillis(sgv: Int): Long? = when {
        // Checked first because 1 until 55 lies inside 1 until 70. For example, 50 gives 300000 ms
        // and 60 gives 600000 ms, while 0, negatives and 70 or above give null.
        sgv in 1 until SEVERE_FLOOR_MGDL -> SEVERE_FLOOR_REALERT_MINUTES * 60_000L
        sgv in 1 until LOW_FLOOR_MGDL -> LOW_FLOOR_REALERT_MINUTES * 60_000L
        else -> null
    }
}
