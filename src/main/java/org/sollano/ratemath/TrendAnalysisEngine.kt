/*
 * Classifies the current glucose trend from recent readings and projects it 15 and 30 minutes
 * ahead. analyze sorts the readings and takes the raw rate, a consensus rate from RateConsensus,
 * and the recent interval rates requested with a count of 4. It then tests for reversals, decisive
 * turns and steepening to choose between the consensus rate and the latest interval rate. The
 * chosen rate feeds determineTrendPhase, and the rate and phase together feed
 * calculatePhysiologicalProjection. A second, display set of values overrides the primary ones
 * when a falling trend compresses into a sharp rise.
 */
package org.sollano.ratemath

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Trend analysis engine for detecting trend phases (steepening, leveling, reversing).
 *
 * Uses multi-window rate analysis to detect:
 * - Steepening rises and falls
 * - Leveling off
 * - Reversals (peaking down, bottoming up)
 */
object TrendAnalysisEngine {

    const val PHASE_DELTA_THRESHOLD = 0.3
    const val REVERSAL_THRESHOLD = 0.35
    const val DECISIVE_REVERSAL_THRESHOLD = 0.8

    /**
     * Analyzes glucose point history to detect trend phase and directional changes.
     *
     * @param points Glucose readings from the recent history
     * @return TrendAnalysisResult containing rate, projected values, and trend phase details,
     * or null when there are no points
     */
    fun analyze(
        points: List<RatePoint>
    ): TrendAnalysisResult? {
        val sorted = RateMath.collapseDuplicates(points.sortedBy { it.epochMillis })
        if (sorted.isEmpty()) return null

        val latestPoint = sorted.last()
        val delta = RateMath.delta(sorted)
        
        // With a single reading there is no rate, so the result reports zero rate, a flat arrow, a
        // stable phase, and the current value as both projections.
        if (sorted.size < 2) {
            return TrendAnalysisResult(
                0.0,
                null,
                null,
                TrendArrow.FLAT,
                TrendPhase.STABLE,
                delta,
                latestPoint.sgv,
                latestPoint.sgv,
                false
            )
        }

        val ratePerMinute = RateMath.ratePerMinute(sorted) ?: 0.0

        // Consensus rate across all readings, falling back to the raw rate
        val votes = RateConsensus.vote(sorted)
        val consensusRate = RateConsensus.consensusRate(votes) ?: ratePerMinute

        // Recent per-interval rates for phase detection
        val shortRates = RateMath.recentRates(sorted, 4)
        // Intervals are read from the end of the list as last, second-to-last and third-to-last.
        // The latter two stay null when fewer rates exist, and an empty list falls back to the raw
        // rate.
        val lastInterval = shortRates.lastOrNull() ?: ratePerMinute
        val previousInterval = if (shortRates.size >= 2) shortRates[shortRates.size - 2] else null
        val firstInterval = if (shortRates.size >= 3) shortRates[shortRates.size - 3] else null

        // Whether any earlier interval showed a substantial move
        val nonLatestRates = shortRates.dropLast(1)
        // The previous interval alone passes with the lower 0.2 bar, while any older interval
        // needs 0.25.
        val recentHadSignificantRise = nonLatestRates.any { it >= 0.25 } || (previousInterval != null && previousInterval > 0.2)
        val recentHadSignificantFall = nonLatestRates.any { it <= -0.25 } || (previousInterval != null && previousInterval < -0.2)

        // Example: rates 0.3, 0.1, -0.4 count as a prior rise because 0.3 is at least 0.25. With
        // -0.4 at or below -0.35 this triggers the down reversal, so the phase becomes
        // PEAKED_TURNING_DOWN and the rate used is -0.4.
        val reversalDownAlert = (recentHadSignificantRise || consensusRate > 0.2) && lastInterval <= -REVERSAL_THRESHOLD

        val sharpTurnupPhysicsConfirmed = (recentHadSignificantFall || consensusRate < -0.2) && lastInterval >= REVERSAL_THRESHOLD
        // An upward reversal needs more than a downward one: a latest rate of at least 0.8, a
        // positive previous interval, or a non-negative consensus rate.
        val reversalUpPhysicsConfirmed = lastInterval >= DECISIVE_REVERSAL_THRESHOLD || (previousInterval != null && previousInterval > 0.0) || consensusRate >= 0.0
        val reversalUpAlert = sharpTurnupPhysicsConfirmed && reversalUpPhysicsConfirmed

        val hasReversalAlert = reversalDownAlert || reversalUpAlert

        // These decisive transitions only switch the rate to the latest interval; unlike the
        // alerts, they do not set the phase directly.
        val decisivePeakedTurningDownTransition = (lastInterval <= -REVERSAL_THRESHOLD) && consensusRate > 0.0
        val decisiveBottomedTurningUpTransition = consensusRate < 0.0 && lastInterval >= REVERSAL_THRESHOLD && reversalUpPhysicsConfirmed

        // Detect steepening trend (consistent recent rate sign + magnitude rise vs prior interval)
        val allRecentSameSign = shortRates.size >= 2 && 
            shortRates.all { Math.signum(it) == Math.signum(lastInterval) && it != 0.0 }

        // A zero rate breaks the same-sign test. Example: rates 0.5, 0.6, 1.0 share a sign and 1.0
        // exceeds 0.6 + 0.3, so steepening holds and 1.0 becomes the rate.
        val steepeningTrend = allRecentSameSign &&
            abs(lastInterval) > abs(previousInterval ?: 0.0) + 0.3

        // Without a reversal, decisive transition or steepening, use the consensus rate;
        // otherwise use the latest interval rate.
        val useLatestInterval = reversalDownAlert || reversalUpAlert || decisivePeakedTurningDownTransition || decisiveBottomedTurningUpTransition || steepeningTrend
        val finalRatePerMinute = if (!useLatestInterval) consensusRate else lastInterval

        val ratePerMinuteArrow = TrendArrow.fromRate(finalRatePerMinute)

        // Detect current trend phase
        val trendPhase = when {
            // Reversal alerts override the computed phase; otherwise the phase comes from the
            // chosen rate's sign and the change between the last two intervals.
            reversalDownAlert -> TrendPhase.PEAKED_TURNING_DOWN
            reversalUpAlert -> TrendPhase.BOTTOMED_TURNING_UP
            else -> determineTrendPhase(finalRatePerMinute, lastInterval, previousInterval)
        }

        // Physiology-Aware Projection at +15m and +30m
        val proj15 = calculatePhysiologicalProjection(latestPoint.sgv, finalRatePerMinute, trendPhase, 15)
        val proj30 = calculatePhysiologicalProjection(latestPoint.sgv, finalRatePerMinute, trendPhase, 30)

        // A fall that was easing before a sharp rise without a confirmed reversal:
        // the secondary result is anchored on the latest interval as bottoming up.
        val fallWasEasing = previousInterval != null && firstInterval != null && 
            firstInterval < 0.0 && previousInterval < -0.2 && 
            abs(previousInterval) <= abs(firstInterval) - 0.1
            
        // Example: intervals -0.8, -0.5, 0.5 with consensus -0.3. The fall eased by at least 0.1
        // and the latest is at least 0.35. No up reversal is confirmed, because 0.5 is under 0.8,
        // the previous interval is negative and consensus is negative. The display values then use
        // 0.5 as BOTTOMED_TURNING_UP, while the primary rate stays at the consensus -0.3.
        val physiologicalCompressionAnchored = !reversalUpAlert && (recentHadSignificantFall || consensusRate < -0.2) && 
            lastInterval >= REVERSAL_THRESHOLD && fallWasEasing

        // Compiled values for display:
        val finalUiRatePerMinute = if (physiologicalCompressionAnchored) lastInterval else finalRatePerMinute
        val finalTrendArrow = if (physiologicalCompressionAnchored) TrendArrow.fromRate(lastInterval) else ratePerMinuteArrow
        val finalTrendPhase = if (physiologicalCompressionAnchored) TrendPhase.BOTTOMED_TURNING_UP else trendPhase
        val finalProjected15Min = if (physiologicalCompressionAnchored) {
            calculatePhysiologicalProjection(latestPoint.sgv, lastInterval, TrendPhase.BOTTOMED_TURNING_UP, 15)
        } else {
            proj15
        }
        val finalProjected30Min = if (physiologicalCompressionAnchored) {
            calculatePhysiologicalProjection(latestPoint.sgv, lastInterval, TrendPhase.BOTTOMED_TURNING_UP, 30)
        } else {
            proj30
        }

        // Both sets are returned: the primary rate, arrow, phase and projections first, then the
        // display set, which equals the primary set unless the compression case applied.
        return TrendAnalysisResult(
            finalRatePerMinute,
            ratePerMinute,
            consensusRate,
            ratePerMinuteArrow,
            trendPhase,
            delta,
            proj15,
            proj30,
            hasReversalAlert,
            finalUiRatePerMinute,
            finalTrendArrow,
            finalTrendPhase,
            finalProjected15Min,
            finalProjected30Min
        )
    }

    private fun determineTrendPhase(
        chosenRate: Double,
        recentIntervalRate: Double,
        priorIntervalRate: Double?
    ): TrendPhase {
        // Both the current rate and the prior interval are too small to signal a trend.
        if (abs(chosenRate) < 0.5 && (priorIntervalRate == null || abs(priorIntervalRate) < 0.5)) {
            return TrendPhase.STABLE
        }

        if (priorIntervalRate != null) {
            return when {
                // The sign comes from the chosen rate, but the change is measured between the
                // latest and prior interval rates. Example: prior 0.4 and latest 0.8 differ by
                // 0.4, above 0.3, giving ACCELERATING_RISE.
                chosenRate > 0 -> {
                    // RISING Phase detection
                    val rateChange = recentIntervalRate - priorIntervalRate
                    when {
                        rateChange > PHASE_DELTA_THRESHOLD -> TrendPhase.ACCELERATING_RISE
                        rateChange < -PHASE_DELTA_THRESHOLD -> TrendPhase.LEVELING_OFF_RISE
                        else -> TrendPhase.STEADY_RISE
                    }
                }
                chosenRate < 0 -> {
                    // FALLING Phase detection
                    val absPrior = abs(priorIntervalRate)
                    val absCurrent = abs(recentIntervalRate)
                    // Falls compare magnitudes, so a steeper fall counts as accelerating. Example:
                    // a prior -0.9 and a latest -0.4 shrink by 0.5, giving LEVELING_OFF_FALL.
                    val rateChange = absCurrent - absPrior
                    when {
                        rateChange > PHASE_DELTA_THRESHOLD -> TrendPhase.ACCELERATING_FALL
                        rateChange < -PHASE_DELTA_THRESHOLD -> TrendPhase.LEVELING_OFF_FALL
                        else -> TrendPhase.STEADY_FALL
                    }
                }
                else -> TrendPhase.STABLE
            }
        }

        // Without a prior interval there is no change to measure, so only steady phases or STABLE
        // are possible.
        return when {
            chosenRate > 0.0 -> TrendPhase.STEADY_RISE
            chosenRate < 0.0 -> TrendPhase.STEADY_FALL
            else -> TrendPhase.STABLE
        }
    }

    /**
     * Projects the value ahead in 5-minute steps, easing the rate toward zero
     * by a phase-dependent deceleration factor per step.
     */
    fun calculatePhysiologicalProjection(
        currentSgv: Int,
        rate: Double,
        phase: TrendPhase,
        minutesAhead: Int
    ): Int {
        // Rates below 0.1 per minute are treated as flat and return the value without clamping.
        if (abs(rate) < 0.1 || minutesAhead <= 0) return currentSgv
        val stepMinutes = 5
        // Integer division drops partial steps, so 17 minutes ahead projects only 15.
        val iterations = minutesAhead / stepMinutes
        
        var projectedValue = currentSgv.toDouble()
        var dynamicRate = rate

        // Deceleration factor: how much the rate eases toward zero per step
        val decelerationFactor = when (phase) {
            TrendPhase.ACCELERATING_RISE -> 0.04
            TrendPhase.STEADY_RISE -> 0.08
            TrendPhase.LEVELING_OFF_RISE -> 0.25
            TrendPhase.PEAKED_TURNING_DOWN -> 0.0 // Constant slope
            TrendPhase.BOTTOMED_TURNING_UP -> 0.12
            TrendPhase.ACCELERATING_FALL -> 0.0
            TrendPhase.STEADY_FALL -> 0.0
            TrendPhase.LEVELING_OFF_FALL -> 0.0
            // A stable phase eases rises but keeps falls at a constant slope, as every falling
            // phase does.
            TrendPhase.STABLE -> if (rate < 0) 0.0 else 0.15
        }

        // Example: 100 at 1.0 per minute in STEADY_RISE over 15 minutes adds 5, 4.6 and 4.2 as the
        // rate drops by 0.08 each step. That gives 113.8, which rounds to 114 before clamping.
        repeat(iterations) {
            projectedValue += stepMinutes * dynamicRate
            
            // The max and min stop the easing at zero, so the rate never flips sign
            // mid-projection.
            if (dynamicRate > 0) {
                // Rise is leveling off
                dynamicRate = maxOf(0.0, dynamicRate - decelerationFactor)
            } else if (dynamicRate < 0) {
                // Fall is leveling off (speed of decline drops towards flat)
                dynamicRate = minOf(0.0, dynamicRate + decelerationFactor)
            }
        }

        return RateMath.clampProjection(projectedValue.roundToInt())
    }
}
