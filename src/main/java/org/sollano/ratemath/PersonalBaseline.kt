/*
 * Builds per-hour-of-day glucose statistics from a user's own readings and scores a new reading
 * against the stats for its hour. buildHourlyBaseline groups readings by local hour in the given
 * zone, and zScore looks up the resulting map by the same rule, so both calls need the same
 * ZoneId. classify then turns the z-score into a tier, with null meaning too little history.
 */
package org.sollano.ratemath

import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Hour-of-day personal baseline, population-free.
 */
object PersonalBaseline {

    /** Below this many samples for an hour, we say "I don't have enough yet". */
    const val MIN_SAMPLES_FOR_CONFIDENCE: Int = 5

    /** Floor for the denominator so a zero-variance hour doesn't blow up the z-score. */
    const val MIN_STD_DEV_FLOOR: Double = 5.0

    /** |z| at or above this is "somewhat unusual". */
    private const val SOMEWHAT_UNUSUAL_Z: Double = 1.5

    /** |z| at or above this is "highly unusual". */
    private const val HIGHLY_UNUSUAL_Z: Double = 2.5

    /**
     * Always returns keys 0 through 23 in order, and an hour with fewer than five readings maps to
     * null. The variance divides by the sample count, not count minus one.
     */
    fun buildHourlyBaseline(
        points: List<RatePoint>,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Map<Int, HourlyStats?> {
        val byHour = HashMap<Int, MutableList<RatePoint>>()
        for (p in points) {
            val hour = Instant.ofEpochMilli(p.epochMillis).atZone(zoneId).hour
            byHour.getOrPut(hour) { ArrayList() }.add(p)
        }
        val out = LinkedHashMap<Int, HourlyStats?>()
        for (h in 0..23) {
            val sgvs = byHour[h]?.map { it.sgv.toDouble() } ?: emptyList()
            if (sgvs.size < MIN_SAMPLES_FOR_CONFIDENCE) {
                out[h] = null
                continue
            }
            val mean = sgvs.average()
            val variance = sgvs.sumOf { (it - mean) * (it - mean) } / sgvs.size
            out[h] = HourlyStats(mean, sqrt(variance), sgvs.size)
        }
        return out
    }

    /**
     * Returns z-score of [currentValue] against this calendar hour's
     * baseline, or null if the hour's sample is too thin.
     *
     * Positive z means higher-than-baseline; negative means lower.
     */
    fun zScore(
        currentValue: Int,
        epochMillis: Long,
        baseline: Map<Int, HourlyStats?>,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Double? {
        val hour = Instant.ofEpochMilli(epochMillis).atZone(zoneId).hour
        val stats = baseline[hour] ?: return null
        val effectiveStd = stats.stdDev.coerceAtLeast(MIN_STD_DEV_FLOOR)
        // For example, mean 150 with stdDev 3 floored to 5 and value 160 gives z = 2.0, which
        // classify calls somewhat unusual.
        return (currentValue - stats.mean) / effectiveStd
    }

    fun classify(zScore: Double?): PersonalAnomalyTier = when {
        zScore == null -> PersonalAnomalyTier.INSUFFICIENT_HISTORY
        abs(zScore) >= HIGHLY_UNUSUAL_Z -> PersonalAnomalyTier.HIGHLY_UNUSUAL
        abs(zScore) >= SOMEWHAT_UNUSUAL_Z -> PersonalAnomalyTier.SOMEWHAT_UNUSUAL
        else -> PersonalAnomalyTier.TYPICAL
    }
}
