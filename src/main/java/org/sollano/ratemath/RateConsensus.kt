/*
 * Combines several glucose rate estimates into a vote and reduces it to a spread, an agreement
 * flag and a median consensus. vote gathers the spread, Kalman, regression and smoothed rates plus
 * the newest reading's SGV. maxDisagreement, estimatesAgree and consensusRate then read only that
 * RateVote. linearRegressionRate supplies both the vote's regression entry and the final slope of
 * strictRegressionRate, which first narrows the points to a short recent window.
 */
package org.sollano.ratemath

/**
 * RateConsensus — multi-estimator vote on glucose rate-of-change.
 *
 * Four estimators with different failure modes:
 *  • Spread — gap-aware simple rate.
 *  • Kalman — recency-weighted in real time; robust to single-reading noise.
 *  • Linear regression over the last N readings — lag-free rate, but
 *    sensitive to outlier slopes.
 *  • Backend smoothed rate — pre-smoothed; largest lookback, most robust
 *    to per-reading spikes.
 *
 * The vote exposes:
 *  • [maxDisagreement] — spread among estimates.
 *  • [RateVote.estimates] — the raw inputs.
 *  • [consensusRate] — median, a robust single point.
 *
 * Strict regression is separate from the vote. It only returns a rate for a
 * short, recent run of CGM history without large gaps.
 */
object RateConsensus {

    /** Default tolerance for [estimatesAgree]. */
    const val DEFAULT_AGREEMENT_TOLERANCE_MGDL_PER_MIN: Double = 1.0

    /**
     * Above this SGV, a positive consensus rate is capped at the backend
     * smoothed rate.
     */
    const val RISE_CAP_MIN_MGDL: Int = 80

    /**
     * Linear regression rate over the last [maxPoints] readings of the latest
     * continuous run. Returns null when fewer than 2 valid readings exist.
     * Computes ordinary least-squares slope of `sgv` vs elapsed minutes since
     * the first point in the window.
     */
    fun linearRegressionRate(
        points: List<RatePoint>,
        maxPoints: Int = 6,
    ): Double? {
        val valid = RateMath.latestContinuousRun(RateMath.rateSeries(points)).takeLast(maxPoints)
        if (valid.size < 2) return null
        val originMillis = valid.first().epochMillis
        // Times are minutes from the window's first reading, so the slope is in mg/dL per minute.
        // For example, readings of 100, 105 and 112 at 0, 5 and 10 minutes give num 60, den 50 and
        // slope 1.2.
        val xs = valid.map { (it.epochMillis - originMillis) / 60000.0 }
        val ys = valid.map { it.sgv.toDouble() }
        val meanX = xs.average()
        val meanY = ys.average()

        var num = 0.0
        for (i in xs.indices) num += (xs[i] - meanX) * (ys[i] - meanY)
        var den = 0.0
        for (x in xs) den += (x - meanX) * (x - meanX)
        // A zero denominator means all readings share one timestamp, so no slope exists.
        if (den == 0.0) return null
        return num / den
    }

    /**
     * Bundle the four estimators into a [RateVote] from [points]. Returns
     * null entries for any estimator that didn't have enough data.
     */
    fun vote(
        points: List<RatePoint>,
        regressionMaxPoints: Int = 6,
    ): RateVote = RateVote(
        twoPointRate = RateMath.ratePerMinute(points),
        kalmanRate = kalmanEstimate(points)?.ratePerMinute,
        regressionRate = linearRegressionRate(points, regressionMaxPoints),
        backendStyleRate = RateMath.smoothedRate(points),
        latestSgv = points.maxByOrNull { it.epochMillis }?.sgv,
    )

    /**
     * Maximum pairwise disagreement among the available estimates, or
     * `null` when fewer than two estimators returned a value.
     */
    fun maxDisagreement(vote: RateVote): Double? {
        val values = vote.estimates
        if (values.size < 2) return null
        // Max minus min equals the largest pairwise gap; for example, rates 0.5, 1.0 and 2.0 give
        // 1.5.
        return values.max() - values.min()
    }

    /**
     * `true` if every pair of available estimators agrees within
     * [toleranceMgdlPerMin]. Used as a confidence flag on the main rate.
     */
    fun estimatesAgree(
        vote: RateVote,
        toleranceMgdlPerMin: Double = DEFAULT_AGREEMENT_TOLERANCE_MGDL_PER_MIN,
    ): Boolean {
        // Fewer than two estimates count as agreement, since nothing can disagree.
        val disagreement = maxDisagreement(vote) ?: return true
        return disagreement <= toleranceMgdlPerMin
    }

    /**
     * Fit a least-squares trend over at most [maxPoints] newest readings,
     * stopping at a gap of more than 20 minutes or at readings older than
     * [windowMinutes] before the newest. Returns null when fewer than 2
     * readings remain or they span less than [minSpanMinutes].
     */
    fun strictRegressionRate(
        points: List<RatePoint>,
        maxPoints: Int = 4,
        windowMinutes: Double = 20.0,
        minSpanMinutes: Double = 2.0,
    ): Double? {
        val valid = RateMath.rateSeries(points)
        if (valid.size < 2) return null
        // Treats the last element of the series as the newest reading, so the series is taken as
        // oldest first.
        val newestMillis = valid.last().epochMillis
        val window = ArrayList<RatePoint>(maxPoints)
        window += valid.last()
        for (index in valid.size - 2 downTo 0) {
            val point = valid[index]
            // The gap is measured from the oldest reading accepted so far, so the walk stops at
            // the first break in continuity.
            val gapFromEnd = (window.last().epochMillis - point.epochMillis) / 60_000.0
            val ageFromNewest = (newestMillis - point.epochMillis) / 60_000.0
            // Example with defaults: readings at 0, 5, 30, 35 and 40 minutes keep 40, 35 and 30,
            // then stop at 5 because its gap of 25 minutes exceeds 20.
            if (gapFromEnd > RateMath.MAX_RATE_INTERVAL_MINUTES || ageFromNewest > windowMinutes) break
            window += point
            if (window.size >= maxPoints) break
        }
        if (window.size < 2) return null
        // Restores oldest-first order so the span below is positive.
        window.reverse()
        val spanMinutes = (window.last().epochMillis - window.first().epochMillis) / 60_000.0
        if (spanMinutes < minSpanMinutes) return null
        // Passing maxPoints keeps linearRegressionRate from trimming the already bounded window.
        val slope = linearRegressionRate(window, maxPoints) ?: return null
        return slope.takeIf { it.isFinite() }
    }

    /**
     * Consensus rate as the median of available estimates. For an even
     * count, this averages the two middle values. A positive median is
     * capped at the backend rate when the latest SGV is above
     * [RISE_CAP_MIN_MGDL]. Returns null if no estimator returned a value.
     */
    fun consensusRate(vote: RateVote): Double? {
        val sorted = vote.estimates.sorted()
        if (sorted.isEmpty()) return null
        val mid = sorted.size / 2
        // For example, sorted estimates 0.5, 1.0, 2.0 and 3.0 give mid 2 and median 1.5. With a
        // backend rate of 1.0 and latest SGV 150, the result is 1.0.
        val median = if (sorted.size % 2 == 0) (sorted[mid - 1] + sorted[mid]) / 2.0
        else sorted[mid]
        val backendRate = vote.backendStyleRate
        val latestSgv = vote.latestSgv
        // The cap only lowers rising medians. A zero or negative median, a missing backend rate or
        // SGV, or an SGV at or below 80 returns the median unchanged.
        if (median > 0.0 && backendRate != null && latestSgv != null && latestSgv > RISE_CAP_MIN_MGDL) {
            return minOf(median, backendRate)
        }
        return median
    }
}
