/*
 * Turns raw glucose samples into slopes and projections. rateSeries sorts by time, merges
 * near-duplicate readings, then merges readings under 30 s apart, and every rate function reads
 * that cleaned oldest-first list; rate turns one adjacent pair into mg/dL per minute. recentRates
 * supplies the oldest-first list that assessRateTrajectory judges, while the project functions
 * extrapolate and clamp. No state is kept, so calls may come in any order.
 */
package org.sollano.ratemath

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Slope, trajectory and projection math over [RatePoint] samples; times are epoch millis as `Long`.
 */
object RateMath {

    // Samples closer than this are treated as one reading; the lower value is kept.
    const val MIN_SAMPLE_SPACING_SECONDS = 30L

    // Readings within this value tolerance and time window of each other are treated as duplicates.
    const val DUPLICATE_MERGE_VALUE_TOLERANCE_MGDL = 2
    const val DUPLICATE_MERGE_WINDOW_SECONDS = 90L

    // Largest growth of the newest rate over the one before that still counts as a steady acceleration.
    const val MAX_ESCALATION_RATIO = 3.0

    // Cap one rate interval at a modest sensor gap so one timestamp jump can't manufacture a huge rate.
    // Pairs further apart than this are treated as gaps, not slopes.
    const val MAX_RATE_INTERVAL_MINUTES = 20.0

    // Plausible-sensor clamp for the projected value: a projection outside this range is pulled to
    // the nearest edge, so a slope-driven overshoot (e.g. rate*horizon past 600) never reads as junk.
    private const val MIN_PLAUSIBLE_MGDL = 0
    private const val MAX_PLAUSIBLE_MGDL = 600

    // Default step length for [projectWithDecay].
    private const val STEP_MINUTES = 5

    /**
     * Collapse samples closer than [minSpacingSeconds] into one, stamped with the later time and
     * keeping the lower value. Assumes oldest-first.
     */
    fun collapseSimultaneous(
        points: List<RatePoint>,
        minSpacingSeconds: Long = MIN_SAMPLE_SPACING_SECONDS,
    ): List<RatePoint> {
        // Each point is compared with the last kept entry, whose time moves forward on every
        // merge, so close samples chain: 0 s/120, 20 s/118 and 45 s/125 become one reading at 45 s
        // with 118.
        val out = mutableListOf<RatePoint>()
        val minSpacingMillis = minSpacingSeconds * 1000
        for (point in points) {
            val last = out.lastOrNull()
            if (last != null && point.epochMillis - last.epochMillis < minSpacingMillis) {
                out[out.lastIndex] = RatePoint(point.epochMillis, minOf(last.sgv, point.sgv))
            } else {
                out.add(point)
            }
        }
        return out
    }

    /**
     * Collapse consecutive readings within [DUPLICATE_MERGE_VALUE_TOLERANCE_MGDL] mg/dL and
     * [mergeWindowSeconds] of each other, keeping the later one.
     * Preserves oldest-first for rate math.
     */
    fun collapseDuplicates(
        points: List<RatePoint>,
        mergeWindowSeconds: Long = DUPLICATE_MERGE_WINDOW_SECONDS,
    ): List<RatePoint> {
        val out = mutableListOf<RatePoint>()
        val mergeWindowMillis = mergeWindowSeconds * 1000
        var runFirst: RatePoint? = null // the first reading of the kept entry's run
        for (point in points) {
            // The comparison is with the first reading the kept entry stands for, so readings
            // taken every minute that drift by 1 mg/dL don't chain into one entry.
            val withinTime =
                runFirst != null &&
                    Math.abs(point.epochMillis - runFirst.epochMillis) <= mergeWindowMillis
            val withinValue =
                runFirst != null && Math.abs(point.sgv - runFirst.sgv) <= DUPLICATE_MERGE_VALUE_TOLERANCE_MGDL
            // Both tolerances are inclusive, and the older value is dropped rather than averaged.
            if (runFirst != null && withinTime && withinValue) {
                out[out.lastIndex] = point
            } else {
                out.add(point)
                runFirst = point
            }
        }
        return out
    }

    /** The ordered, spacing-collapsed, oldest-first series the rate math runs on. */
    fun rateSeries(points: List<RatePoint>): List<RatePoint> =
        collapseSimultaneous(collapseDuplicates(points.sortedBy { it.epochMillis }))

    /**
     * The latest continuous run of readings: back from the newest reading, stop at the first
     * interval above [MAX_RATE_INTERVAL_MINUTES].
     *
     * If that run has under 2 readings, the full series is returned.
     */
    fun latestContinuousRun(series: List<RatePoint>): List<RatePoint> {
        if (series.isEmpty()) return series
        var start = 0 // oldest reading when there is no gap
        // Times 0, 5, 10, 35 and 40 min break at the 25-minute jump from 10 to 35, and the
        // readings at 35 and 40 are returned.
        for (i in series.size - 1 downTo 1) { // walk back toward oldest
            if (((series[i].epochMillis - series[i - 1].epochMillis) / 60000.0) > MAX_RATE_INTERVAL_MINUTES) {
                start = i // first reading after the gap
                break
            }
        }
        // A gap between the two newest readings leaves a run of one, so the whole series, gap
        // included, is returned.
        return if (series.size - start >= 2) series.subList(start, series.size) else series
    }

    /** Slope between one pair, or null when dt is non-positive or beyond [MAX_RATE_INTERVAL_MINUTES]. */
    private fun rate(prev: RatePoint, cur: RatePoint): Double? {
        // An Int difference over Double minutes: 100 and then 110 five minutes later gives 2.0.
        val dtMinutes = (cur.epochMillis - prev.epochMillis) / 60000.0
        if (dtMinutes <= 0) return null
        if (dtMinutes > MAX_RATE_INTERVAL_MINUTES) return null
        return (cur.sgv - prev.sgv) / dtMinutes
    }

    /**
     * current rate (mg/dL per minute) from the two newest samples; null under 2 points or a
     * non-positive / over-wide interval. Positive = rising. A single pair is noise-prone - see [smoothedRate].
     */
    fun ratePerMinute(points: List<RatePoint>): Double? {
        val p = rateSeries(points)
        if (p.size < 2) return null
        // A gap of more than 20 minutes between the two newest readings returns null; older pairs
        // are not consulted.
        return rate(p[p.size - 2], p[p.size - 1])
    }

    /**
     * smoothed rate: the newest pair's rate averaged with the pair before when they agree in direction
     * (or either rate is zero). A contradicting pair (p[n-3]->p[n-2] opposite sign) or a missing
     * earlier rate leaves the current rate unchanged.
     */
    fun smoothedRate(points: List<RatePoint>): Double? {
        val p = rateSeries(points)
        if (p.size < 2) return null
        // If the newest pair has no usable rate, the result is null even when an older pair has
        // one.
        val cur = rate(p[p.size - 2], p[p.size - 1]) ?: return null
        if (p.size < 3) return cur
        val prev = rate(p[p.size - 3], p[p.size - 2]) ?: return cur
        // Zero on either side still averages: cur 2.0 with prev 1.0 gives 1.5, with prev 0.0 gives
        // 1.0, and with prev -1.0 stays 2.0.
        return if (Math.signum(cur) == Math.signum(prev) || cur == 0.0 || prev == 0.0) {
            (cur + prev) / 2
        } else {
            cur
        }
    }

    fun delta(points: List<RatePoint>): Int? {
        // Skips collapseSimultaneous, so readings seconds apart both count; the result is the raw
        // mg/dL difference of the two newest, not scaled by time.
        val p = points.sortedBy { it.epochMillis }.let(::collapseDuplicates)
        if (p.size < 2) return null
        return p[p.size - 1].sgv - p[p.size - 2].sgv
    }

    /** projection rebuilt from the current reading each time -- refreshes as rate updates. */
    fun project(
        currentValue: Int,
        ratePerMinute: Double,
        minutesAhead: Int,
    ): Int {
        // 120 at 2.0 per minute over 15 minutes gives 150; at 40 per minute the result of 720 is
        // clamped to 600.
        val projected = currentValue + ratePerMinute * minutesAhead
        return clampProjection(projected.roundToInt())
    }

    /**
     * Clamp for a projected mg/dL: keep it inside what a CGM can plausibly report
     * ([MIN_PLAUSIBLE_MGDL]..[MAX_PLAUSIBLE_MGDL]) so a slope overshoot never shows an absurd value.
     */
    fun clampProjection(value: Int): Int = value.coerceIn(MIN_PLAUSIBLE_MGDL, MAX_PLAUSIBLE_MGDL)

    /**
     * The last [count] point-to-point rates, oldest first -- for judging whether the glycemic slope
     * is bending. Stops at the first pair without a usable rate; empty when there is none.
     */
    fun recentRates(points: List<RatePoint>, count: Int): List<Double> {
        val p = rateSeries(points)
        val out = mutableListOf<Double>()
        for (stepsBack in 0 until count) {
            val cur = p.size - 1 - stepsBack
            if (cur < 1) break
            val r = rate(p[cur - 1], p[cur]) ?: break
            // Prepending keeps the result oldest-first while the loop walks back from the newest
            // pair; too few usable pairs just yields a shorter list.
            out.add(0, r)
        }
        return out
    }

    /**
     * Judge the glycemic slope from oldest-first rates: noisy (a sign flip or a jump of more than half
     * between the last two rates, unless all rates share a direction and grow steadily within
     * [MAX_ESCALATION_RATIO]x), decelerating (same direction with strictly shrinking magnitude,
     * carrying the average per-step change), else consistent. Under three rates: consistent.
     */
    fun assessRateTrajectory(rates: List<Double>): Trajectory {
        // Only the last two rates decide flip and spike; the earlier ones matter just for the
        // breakout and deceleration checks.
        if (rates.size < 3) return Trajectory(TrajectoryKind.CONSISTENT, 0.0)
        val prev = rates[rates.size - 2]
        val cur = rates[rates.size - 1]
        val prevSign = Math.signum(prev)
        val hasFlip = prevSign != 0.0 && Math.signum(cur) != 0.0 && prevSign != Math.signum(cur)
        val prevAbs = Math.abs(prev)
        // Change is measured relative to the older rate; from a zero rate, any nonzero change
        // counts as a spike.
        val hasSpike = if (prevAbs == 0.0) cur != 0.0 else Math.abs(cur - prev) / prevAbs > 0.5
        // A same-direction, strictly growing run within the escalation ratio is a breakout, not noise.
        val hasBreakout = sameDirection(rates) &&
            rates.indices.all { it == 0 || Math.abs(rates[it]) > Math.abs(rates[it - 1]) } &&
            prevAbs > 0 && Math.abs(cur) <= prevAbs * MAX_ESCALATION_RATIO

        // For [1.0, 2.0, 4.0], the move from 2 to 4 is a spike, but the rates grow strictly in one
        // direction and 4 <= 2 * 3, so it is a breakout and ends as consistent.
        val noisy = (hasFlip || hasSpike) && !hasBreakout
        if (noisy) return Trajectory(TrajectoryKind.NOISY, 0.0)

        // Because sameDirection rejects zeros, a run that touches zero is never decelerating.
        if (sameDirection(rates) && rates.indices.all { it == 0 || Math.abs(rates[it]) < Math.abs(rates[it - 1]) }) {
            var decayPerStep = 0.0
            // The sum telescopes to (last - first) / (n - 1): [3.0, 2.0, 1.5] gives -0.75 and
            // [-3.0, -2.0, -1.5] gives +0.75, both pointing toward zero.
            for (i in 1 until rates.size) decayPerStep += rates[i] - rates[i - 1]
            decayPerStep /= rates.size - 1
            return Trajectory(TrajectoryKind.DECELERATING, decayPerStep)
        }
        return Trajectory(TrajectoryKind.CONSISTENT, 0.0)
    }

    /**
     * Step-by-step projection: each [stepMinutes]-sized step advances at the slope as it stood when
     * the step began, then the slope moves by [avgDeltaPerStep] only toward zero, never past it.
     */
    fun projectWithDecay(
        currentValue: Int,
        currentRate: Double,
        avgDeltaPerStep: Double,
        minutes: Int,
        stepMinutes: Int = STEP_MINUTES,
    ): List<DecayedPoint> {
        val out = mutableListOf<DecayedPoint>()
        // Kept as a Double and rounded only for each emitted point, so rounding error does not
        // build up.
        var projected = currentValue.toDouble()
        var slope = currentRate
        var elapsed = 0
        var remaining = minutes
        // Zero or negative minutes give an empty list.
        while (remaining > 0) {
            val gap = minOf(stepMinutes, remaining)
            // For 100 at 2.0, a delta of -0.75 and 12 minutes: (5, 110), then (10, 116) from
            // 116.25, then a 2-minute step to (12, 117) at slope 0.5.
            projected += slope * gap
            // The min/max pair ignores a delta that points away from zero, so the slope's
            // magnitude never grows and a zero slope stays zero.
            if (slope > 0) slope = max(0.0, min(slope, slope + avgDeltaPerStep))
            else if (slope < 0) slope = min(0.0, max(slope, slope + avgDeltaPerStep))
            elapsed += gap
            remaining -= gap
            out.add(DecayedPoint(elapsed, clampProjection(projected.roundToInt())))
        }
        return out
    }

    private fun sameDirection(rates: List<Double>): Boolean {
        if (rates.isEmpty()) return true
        // Any zero rate fails the check; an empty list passes.
        return rates.all { Math.signum(it) == Math.signum(rates[0]) && it != 0.0 }
    }

    /** rate*horizon projection rounded to Int, clamped to [DISPLAY_PROJECTION_MIN_MGDL]..[DISPLAY_PROJECTION_MAX_MGDL]. */
    fun projectForDisplay(
        currentValue: Int,
        ratePerMinute: Double,
        minutesAhead: Double,
    ): Int = (currentValue + ratePerMinute * minutesAhead)
        .roundToInt()
        .coerceIn(DISPLAY_PROJECTION_MIN_MGDL, DISPLAY_PROJECTION_MAX_MGDL)

    /** Upper clamp for [projectForDisplay]. */
    const val DISPLAY_PROJECTION_MAX_MGDL = 400

    /** Lower clamp for [projectForDisplay]. */
    const val DISPLAY_PROJECTION_MIN_MGDL = 39
}
