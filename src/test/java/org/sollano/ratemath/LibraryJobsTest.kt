/*
 * Pins the numeric behavior of the rate library with worked examples and boundary cases: the
 * Kalman rate estimator, hourly personal baselines with z-score tiers, the treatment-effect window
 * (excursion length, cause tier, trust window, action confidence and decayed projection), the low
 * re-alert cadence, trend-arrow buckets and severity classification. Readings are built with at
 * and every from minute offsets times M, so all times count from epoch zero. Each boundary value
 * sits just inside or just outside a threshold, so changing any cut-off fails a specific
 * assertion.
 */
package org.sollano.ratemath

import java.time.ZoneId
import org.junit.Assert.*
import org.junit.Test
import org.sollano.ratemath.CauseTier.*
import org.sollano.ratemath.PersonalAnomalyTier.*
import org.sollano.ratemath.TreatmentEffectWindow.actionConfidence
import org.sollano.ratemath.TreatmentEffectWindow.causeTier
import org.sollano.ratemath.TreatmentEffectWindow.excursionDurationMinutes
import org.sollano.ratemath.TreatmentEffectWindow.projectWithPhysiologicalDecay
import org.sollano.ratemath.TreatmentEffectWindow.trustWindowMinutes

class LibraryJobsTest {
    /**
     * With UTC, times from epoch zero up to 59 minutes fall in hour 0 and 60*M starts hour 1,
     * which fixes the baseline buckets below.
     */
    private val utc = ZoneId.of("UTC")

    @Test fun kalmanFollowsTheWorkedExample() {
        val k = KalmanRateEstimator()
        // The first update seeds the estimate with the reading itself and a zero rate.
        val seed = k.update(0, 100)
        assertEquals(KalmanEstimate(100.0, 0.0, 10.0, 2.0), seed)
        // A second reading 5 minutes later at 110 moves the value to about 106.68 and the rate to
        // about 0.673 mg/dL per minute.
        val e = k.update(5 * M, 110)
        assertEquals(106.68, e.value, 0.01)
        assertEquals(0.673, e.ratePerMinute, 0.001)
        // The list form must give exactly the same estimate as feeding the estimator step by step.
        assertEquals(e, kalmanEstimate(at(0 to 100, 5 to 110)))
    }

    @Test fun kalmanIgnoresStaleReadingsAndRunsOnlyTheLatestRun() {
        val k = KalmanRateEstimator().apply { update(0, 100) }
        val e = k.update(5 * M, 110)
        // A reading at the same time as the last one, or at an earlier time, leaves the estimate
        // unchanged even with a wild value of 300.
        assertEquals(e, k.update(5 * M, 300))
        assertEquals(e, k.update(2 * M, 300))
        val fresh = KalmanRateEstimator().apply { update(0, 100); update(5 * M, 110) }
        // After those ignored readings, the state must match an estimator that never saw them.
        assertEquals(fresh.update(10 * M, 118), k.update(10 * M, 118))
        // The 30-minute gap after minute 0 starts a new run, so the 300 is dropped and only 100
        // then 110 are fed. An empty list gives null.
        assertEquals(e, kalmanEstimate(at(0 to 300, 30 to 100, 35 to 110)))
        assertNull(kalmanEstimate(emptyList()))
    }

    @Test fun personalBaselineScoresAgainstTheHour() {
        // Hour 0 alternates 140 and 160 six times, for a mean of 150 and a population deviation of
        // 10. Hour 1 holds only four readings.
        val hour0 = listOf(140, 160, 140, 160, 140, 160).mapIndexed { i, v -> RatePoint(i * 5 * M, v) }
        val hour1 = (0..3).map { RatePoint(60 * M + it * 5 * M, 150) }
        val b = PersonalBaseline.buildHourlyBaseline(hour0 + hour1, utc)
        // The map has a key for all 24 hours, in order, and hours without enough data map to null.
        assertEquals((0..23).toList(), b.keys.toList())
        assertEquals(HourlyStats(150.0, 10.0, 6), b[0]) // divides by n, not n - 1
        assertNull(b[1])
        // At 30 minutes the reading falls in hour 0: (175 - 150) / 10 = 2.5, which is
        // HIGHLY_UNUSUAL. At 61 minutes it falls in hour 1, which has no stats, so zScore is null
        // and classify gives INSUFFICIENT_HISTORY.
        val z = PersonalBaseline.zScore(175, 30 * M, b, utc)!!
        assertEquals(2.5, z, 1e-9)
        assertEquals(HIGHLY_UNUSUAL, PersonalBaseline.classify(z))
        assertEquals(INSUFFICIENT_HISTORY, PersonalBaseline.classify(PersonalBaseline.zScore(175, 61 * M, b, utc)))
    }

    @Test fun zScoreFloorsStdDevAndTiersAreInclusive() {
        val flat = PersonalBaseline.buildHourlyBaseline((0..4).map { RatePoint(it * M, 150) }, utc)
        // Five flat readings are enough for hour 0. With the deviation floored to 5, (140 - 150) /
        // 5 = -2.0.
        assertEquals(-2.0, PersonalBaseline.zScore(140, 0, flat, utc)!!, 1e-9) // std 0 floored to 5
        // The tiers use the absolute value with inclusive lower edges: 1.5 is already
        // SOMEWHAT_UNUSUAL, 2.49 still is, and -2.5 is HIGHLY_UNUSUAL.
        val tiers = listOf(1.49, 1.5, 2.49, -2.5).map { PersonalBaseline.classify(it) }
        assertEquals(listOf(TYPICAL, SOMEWHAT_UNUSUAL, SOMEWHAT_UNUSUAL, HIGHLY_UNUSUAL), tiers)
    }

    @Test fun treatmentEffectWindowScalesTheDecay() {
        // The 45-minute gap between minutes 5 and 50 ends the first run, so only 50 to 55 counts,
        // which is 5 minutes.
        assertEquals(5L, excursionDurationMinutes(at(0 to 60, 5 to 62, 50 to 58, 55 to 60), isLow = true))
        // The asserted confidences fit minutes divided by a 30-minute low window or a 90-minute
        // high window, clamped to 0..1. For example, 15/30 = 0.5.
        assertEquals(0.5, actionConfidence(15, isLow = true), 1e-9)
        val now = 100 * 60 * M
        // Exercise 180 minutes ago, during a low with no correction, lands in the EXERCISE_RISK
        // span.
        assertEquals(EXERCISE_RISK, causeTier(now, true, null, now - 180 * M))
        assertEquals(30, trustWindowMinutes(TREATED, true))
        // treated low, 10 of 30 minutes: step delta 6 cut to 2
        assertEquals(d(5 to 45, 10 to 40, 15 to 40), projectWithPhysiologicalDecay(60, -3.0, 6.0, 15, 10, true, causeTier = TREATED))
    }

    @Test fun excursionRunsBreakOnGapsAndOutOfBandReadings() {
        fun low(vararg p: RatePoint) = excursionDurationMinutes(p.toList(), isLow = true)
        assertNull(low())
        // 75 is outside the low band, so the run is just the 60 at minute 0, which is 0 minutes
        // long.
        assertEquals(0L, low(*at(0 to 60, 5 to 75).toTypedArray()))
        // 70 counts as low and a 30-minute gap still joins readings, giving a 30-minute run.
        assertEquals(30L, low(*at(0 to 70, 30 to 65).toTypedArray())) // band and 30-min gap inclusive
        // A gap of 30 minutes and 30 seconds splits the readings into two runs of 0 minutes each.
        assertEquals(0L, low(RatePoint(0, 60), RatePoint(30 * M + 30_000, 60)))
        // 80 breaks the run, leaving 65 and 60 at minutes 10 and 15, which is 5 minutes.
        assertEquals(5L, low(*at(0 to 60, 5 to 80, 10 to 65, 15 to 60).toTypedArray()))
        // For highs, 299 seconds is cut to whole minutes, giving 4.
        assertEquals(4L, excursionDurationMinutes(listOf(RatePoint(0, 200), RatePoint(299_000, 180)), isLow = false))
    }

    @Test fun causeTierAndConfidenceWindows() {
        val now = 100 * 60 * M
        fun tier(low: Boolean, corr: Long?, ex: Long?) = causeTier(now, low, corr, ex)
        // A correction at now gives TREATED even for a high and even with exercise at the same
        // time.
        assertEquals(TREATED, tier(false, now, now))
        assertEquals(UNEXPLAINED, tier(false, null, now - M)) // exercise explains lows only
        // Exercise stamped in the future doesn't explain a low.
        assertEquals(UNEXPLAINED, tier(true, null, now + M))
        // Exercise up to 60 minutes back is ACTIVE and 61 to 600 minutes back is RISK, both edges
        // inclusive. At 601 minutes it no longer explains the low.
        assertEquals(EXERCISE_ACTIVE, tier(true, null, now - 60 * M))
        assertEquals(EXERCISE_RISK, tier(true, null, now - 61 * M))
        assertEquals(EXERCISE_RISK, tier(true, null, now - 600 * M))
        assertEquals(UNEXPLAINED, tier(true, null, now - 601 * M))
        val windows = listOf(EXERCISE_ACTIVE, EXERCISE_RISK, UNEXPLAINED).map { trustWindowMinutes(it, true) }
        assertEquals(listOf(60, 30, 45), windows)
        // A high during active exercise gets a 90-minute window, against 60 for a low.
        assertEquals(90, trustWindowMinutes(EXERCISE_ACTIVE, false))
        assertEquals(0.5, actionConfidence(45, isLow = false), 1e-9)
        // Negative minutes clamp to 0 and 100 minutes clamp to 1. A zero window gives full
        // confidence instead of dividing by zero.
        assertEquals(0.0, actionConfidence(-5, true), 0.0)
        assertEquals(1.0, actionConfidence(100, true), 0.0)
        assertEquals(1.0, actionConfidence(0, true, lowWindowMinutes = 0), 0.0)
        // no cause: unexplained low window 45, so 15 minutes cut delta 3 to 1
        assertEquals(d(5 to 45, 10 to 35, 15 to 30), projectWithPhysiologicalDecay(60, -3.0, 3.0, 15, 15, true))
    }

    @Test fun lowRealertCadence() {
        // Under 55 the re-alert gap is 5 minutes, from 55 to 69 it is 10 minutes, and at 70 or
        // above there is no re-alert.
        assertEquals(300_000L, LowRealertCadence.maxGapMillis(50))
        assertEquals(600_000L, LowRealertCadence.maxGapMillis(60))
        assertNull(LowRealertCadence.maxGapMillis(100))
    }

    @Test fun lowRealertCadenceFloors() {
        // Zero and negative readings get null rather than the shortest gap.
        val gaps = listOf(1, 54, 55, 69, 70, 0, -5).map { LowRealertCadence.maxGapMillis(it) }
        assertEquals(listOf(300_000L, 300_000L, 600_000L, 600_000L, null, null, null), gaps)
    }

    @Test fun trendArrowFromRate() {
        assertEquals(TrendArrow.SLOWLY_RISING, TrendArrow.fromRate(1.0))
        assertEquals(TrendArrow.DOWN, TrendArrow.fromKnownRate(-2.0))
        assertNull(TrendArrow.fromKnownRate(null))
    }

    @Test fun trendArrowBucketEdges() {
        val rates = listOf(3.0, 2.99, 1.5, 0.5, 0.49, -0.49, -0.5, -1.49, -1.5, -2.99, -3.0)
        // The bucket edges are ±0.5, ±1.5 and ±3.0, and each edge belongs to the steeper bucket:
        // 0.5 is ↗ but 0.49 is →, and -3.0 is ⇊.
        assertEquals("⇈↑↑↗→→↘↘↓↓⇊", rates.joinToString("") { TrendArrow.fromRate(it).symbol })
        assertEquals(TrendArrow.FLAT, TrendArrow.fromRate(null))
        // fromRate maps null to FLAT but lets NaN fall through to DOUBLE_DOWN. fromKnownRate
        // returns null for null, NaN and infinite rates.
        assertEquals(TrendArrow.DOUBLE_DOWN, TrendArrow.fromRate(Double.NaN))
        assertNull(TrendArrow.fromKnownRate(Double.NaN))
        assertNull(TrendArrow.fromKnownRate(Double.POSITIVE_INFINITY))
    }

    @Test fun severityClassifiesWithProjections() {
        val s = SeverityEngine.classify(100, 1.0)
        assertEquals("none", s.severity)
        // 100 + 1.0*15 = 115, and the extended projection 130 matches 30 minutes. Without a rate
        // there is no extended projection.
        assertEquals(115, s.projected15m)
        assertEquals(130, s.projectedExtended)
        assertNull(SeverityEngine.classify(100, null).projectedExtended)
    }

    @Test fun severityEdges() {
        fun sev(v: Int, r: Double?) = SeverityEngine.classify(v, r).severity
        // Severity is judged on the value and on its 15-minute projection. At or below 70 is red,
        // 71 to 79 is yellow, 180 and up is yellow, and 250 and up is red. A fall at -1.5 or
        // faster is yellow, and so is a rise of 2.0 or more from 130 up.
        val cases = listOf(
            70 to 0.0, 71 to 0.0, 80 to 0.0, 179 to 0.0, 180 to 0.0, 249 to 0.0, 250 to 0.0,
            95 to -2.0, 230 to 2.0, 229 to 2.0, 165 to 1.0, 164 to 1.0, // p15 65, 260, 259, 180, 179
            150 to -1.5, 150 to -1.49, 130 to 2.0, 129 to 2.0, 130 to 1.99, // fast fall / rise
        )
        val want = "red yellow none none yellow yellow red red red yellow yellow none yellow none yellow none none"
        assertEquals(want, cases.joinToString(" ") { sev(it.first, it.second) })
        // A NaN rate projects no change at 15 minutes and gives no extended projection.
        val nan = SeverityEngine.classify(100, Double.NaN)
        assertEquals(100, nan.projected15m)
        assertNull(nan.projectedExtended)
        // 390 + 2.0*30 = 450, which is clamped to 400.
        assertEquals(400, SeverityEngine.classify(390, 2.0).projectedExtended)
    }
}
