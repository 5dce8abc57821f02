/*
 * Turns glucose readings and event timestamps into the inputs for an action-scaled projection.
 * excursionDurationMinutes measures the current out-of-band run. causeTier picks a cause from a
 * correction anchor or a logged exercise time, and trustWindowMinutes maps that cause to a window.
 * actionConfidence ramps from 0 to 1 across that window. projectWithPhysiologicalDecay chains the
 * last three: it scales the average step delta by the confidence before handing off to
 * RateMath.projectWithDecay. No state is shared, and time always comes in as arguments.
 */
package org.sollano.ratemath

/**
 * Action-aware projection and data gating rules for low/high events.
 *
 * This layer does not overwrite consensus rate; it scales projected change by
 * a smooth action confidence function and sets explicit data-gap trust windows.
 */
object TreatmentEffectWindow {
    const val RECOVERING_LOW_WINDOW_MINUTES = 30
    const val RECOVERING_HIGH_WINDOW_MINUTES = 90
    /**
     * Double because it is compared with a fractional gap in minutes, so a 30.5-minute gap already
     * ends the run.
     */
    const val EXCURSION_MAX_GAP_MINUTES = 30.0
    const val EXERCISE_ACTIVE_WINDOW_MINUTES = 60
    const val EXERCISE_RISK_WINDOW_HOURS = 10
    const val UNEXPLAINED_LOW_WINDOW_MINUTES = 45

    /**
     * Continuous excursion duration: measures how long the current contiguous
     * run of out-of-range readings has been sustained. Gaps larger than
     * EXCURSION_MAX_GAP_MINUTES are treated as outages, not continuous excursions.
     */
    fun excursionDurationMinutes(
        points: List<RatePoint>,
        isLow: Boolean,
        lowBandMgdl: Int = 70,
        highBandMgdl: Int = 180
    ): Long? {
        val sorted = RateMath.collapseDuplicates(points.sortedBy { it.epochMillis })
        val latest = sorted.lastOrNull() ?: return null

        val inBand = { sgv: Int ->
            if (isLow) sgv <= lowBandMgdl else sgv >= highBandMgdl
        }
        // A latest reading outside the band means no excursion is running, which yields 0; null is
        // kept for an empty list.
        if (!inBand(latest.sgv)) return 0L

        var runStartIndex = sorted.size - 1
        // Walks backward from the newest reading, extending the run while each earlier reading is
        // in band and within the gap limit. Example: in-band readings at minutes 0, 5, 50 and 55
        // stop at the 45-minute gap, so the run starts at 50 and lasts 5 minutes.
        for (i in sorted.size - 2 downTo 0) {
            if (!inBand(sorted[i].sgv)) break
            val gapMinutes = (sorted[i + 1].epochMillis - sorted[i].epochMillis).toDouble() / 60_000
            if (gapMinutes > EXCURSION_MAX_GAP_MINUTES) break
            runStartIndex = i
        }

        // Integer division truncates, so a run of 4 minutes 59 seconds reports 4, and a lone
        // in-band reading reports 0.
        return (latest.epochMillis - sorted[runStartIndex].epochMillis) / 60_000
    }

    /**
     * Smooth action confidence in [0,1], growing linearly with elapsed minutes
     * over the window that applies to the direction of the event.
     */
    fun actionConfidence(
        elapsedMinutes: Long,
        isLow: Boolean,
        lowWindowMinutes: Int = RECOVERING_LOW_WINDOW_MINUTES,
        highWindowMinutes: Int = RECOVERING_HIGH_WINDOW_MINUTES
    ): Double {
        val windowMinutes = if (isLow) lowWindowMinutes else highWindowMinutes
        // A zero or negative window gives full confidence at once and avoids dividing by zero.
        if (windowMinutes <= 0) return 1.0
        // Example: 15 elapsed minutes over a 30-minute window gives 0.5; negative elapsed time
        // clamps to 0, and anything past the window clamps to 1.
        return (elapsedMinutes.toDouble() / windowMinutes.toDouble()).coerceIn(0.0, 1.0)
    }

    /**
     * Classifies the likely cause of the current event.
     */
    fun causeTier(
        now: Long,
        isLow: Boolean,
        correctionAnchorMs: Long?,
        exerciseLoggedAtMs: Long?,
        riskWindowHours: Int = EXERCISE_RISK_WINDOW_HOURS
    ): CauseTier {
        // A correction anchor takes priority over any exercise log, and exercise only explains
        // lows; highs, missing logs and future-dated logs all fall to UNEXPLAINED.
        if (correctionAnchorMs != null) return CauseTier.TREATED
        if (!isLow || exerciseLoggedAtMs == null || exerciseLoggedAtMs > now) {
            return CauseTier.UNEXPLAINED
        }

        val elapsedMin = (now - exerciseLoggedAtMs) / 60_000.0
        return when {
            elapsedMin <= EXERCISE_ACTIVE_WINDOW_MINUTES.toDouble() -> CauseTier.EXERCISE_ACTIVE
            // The risk window is at least one hour even if 0 is passed. Example with the default
            // 10 hours: exercise 45 minutes ago is active, 3 hours ago is risk, and 11 hours ago
            // is unexplained.
            elapsedMin <= riskWindowHours.coerceAtLeast(1) * 60.0 -> CauseTier.EXERCISE_RISK
            else -> CauseTier.UNEXPLAINED
        }
    }

    /**
     * 30-90 min trend-trust interval mapped to cause.
     */
    fun trustWindowMinutes(tier: CauseTier, isLow: Boolean): Int =
        when (tier) {
            CauseTier.TREATED -> if (isLow) RECOVERING_LOW_WINDOW_MINUTES else RECOVERING_HIGH_WINDOW_MINUTES
            CauseTier.EXERCISE_ACTIVE -> if (isLow) 60 else 90
            CauseTier.EXERCISE_RISK -> if (isLow) 30 else 90
            CauseTier.UNEXPLAINED -> if (isLow) UNEXPLAINED_LOW_WINDOW_MINUTES else 90
        }

    /**
     * Projects with physiological decay, scaling the average per-step delta by
     * the action confidence over the cause's trust window.
     */
    fun projectWithPhysiologicalDecay(
        currentValue: Int,
        currentRate: Double,
        avgDeltaPerStep: Double,
        minutes: Int,
        elapsedMinutes: Long,
        isLow: Boolean,
        stepMinutes: Int = 5,
        causeTier: CauseTier? = null
    ): List<DecayedPoint> {
        val tier = causeTier ?: CauseTier.UNEXPLAINED
        // The same window is passed for both directions, so the cause's window drives the ramp
        // rather than the recovery defaults. Example: a treated low uses 30 minutes, so at 10
        // elapsed minutes an average step delta of 6 is cut to 2; currentRate itself is not
        // scaled.
        val confidenceWindow = trustWindowMinutes(tier, isLow)
        val confidence = actionConfidence(
            elapsedMinutes = elapsedMinutes,
            isLow = isLow,
            lowWindowMinutes = confidenceWindow,
            highWindowMinutes = confidenceWindow
        )
        return RateMath.projectWithDecay(
            currentValue,
            currentRate,
            avgDeltaPerStep * confidence,
            minutes,
            stepMinutes
        )
    }
}
