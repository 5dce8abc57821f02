/*
 * Covers the reading-series and projection helpers in RateMath. rateSeries sorts readings and
 * merges near-duplicates, the rate functions skip intervals over 20 minutes, projections clamp to
 * fixed bounds, and projectWithDecay steps the rate in 5-minute steps toward zero.
 * assessRateTrajectory labels recent rates as consistent, noisy or decelerating.
 */
package org.sollano.ratemath

import org.junit.Assert.*
import org.junit.Test
import org.sollano.ratemath.RateMath.projectWithDecay
import org.sollano.ratemath.TrajectoryKind.*

class RateMathTest {
    // Builds a reading from seconds rather than minutes, for the sub-minute merge cases.
    private fun s(sec: Int, v: Int) = RatePoint(sec * 1000L, v)

    @Test fun ratesAndProjectionsFromReadings() {
        val pts = every(5, 100, 105, 115)
        // rateSeries returns readings oldest first, whatever the input order.
        assertEquals(pts, RateMath.rateSeries(pts.reversed()))
        // The rate is the latest interval, (115 - 105) / 5 = 2.0. The smoothed rate averages 1.0
        // and 2.0 to get 1.5, and delta is 115 - 105 = 10.
        assertEquals(2.0, RateMath.ratePerMinute(pts)!!, 1e-9)
        assertEquals(1.5, RateMath.smoothedRate(pts)!!, 1e-9)
        assertEquals(10, RateMath.delta(pts))
        assertEquals(150, RateMath.project(120, 2.0, 15))
        assertEquals(150, RateMath.projectForDisplay(120, 2.0, 15.0))
        val rates = RateMath.recentRates(pts, 4)
        assertEquals(listOf(1.0, 2.0), rates)
        assertEquals(CONSISTENT, RateMath.assessRateTrajectory(rates).kind)
        // Step 1 is 100 + 2.0*5 = 110. The rate then eases to 1.25, giving 116.25. The last 2
        // minutes run at 0.5, adding 1, which rounds to 117.
        assertEquals(d(5 to 110, 10 to 116, 12 to 117), projectWithDecay(100, 2.0, -0.75, 12))
    }

    @Test fun seriesMergesDuplicatesAndSubThirtySecondReadings() {
        // Readings under 30 s apart chain into one point, so all three collapse into a single
        // point at 45 s carrying 118.
        assertEquals(listOf(s(45, 118)), RateMath.rateSeries(listOf(s(45, 125), s(0, 120), s(20, 118))))
        // duplicate (<= 2 mg/dL, <= 90 s) keeps the later reading, not the lower
        assertEquals(listOf(s(90, 102), s(400, 110)), RateMath.rateSeries(listOf(s(0, 100), s(90, 102), s(400, 110))))
        // A 3 mg/dL change or a 91 s spacing is enough to keep both readings as separate points.
        assertEquals(2, RateMath.rateSeries(listOf(s(0, 100), s(60, 103))).size)
        assertEquals(2, RateMath.rateSeries(listOf(s(0, 100), s(91, 101))).size)
        // a steady 1 mg/dL-a-minute rise keeps its slope
        assertEquals(1.0, RateMath.ratePerMinute(every(1, *IntArray(31) { 100 + it }))!!, 1e-9)
        // delta skips the sub-30 s merge, the rate does not
        assertEquals(10, RateMath.delta(listOf(s(0, 100), s(10, 110))))
        // The two readings 10 s apart merge into one point, leaving no interval to take a rate
        // from.
        assertNull(RateMath.ratePerMinute(listOf(s(0, 100), s(10, 110))))
    }

    @Test fun intervalsOverTwentyMinutesAreGaps() {
        // An interval of exactly 20 minutes still counts, while a latest interval of 21 minutes
        // gives no rate.
        assertEquals(1.0, RateMath.ratePerMinute(at(0 to 100, 20 to 120))!!, 1e-9)
        assertNull(RateMath.ratePerMinute(at(0 to 100, 5 to 105, 26 to 130)))
        assertNull(RateMath.smoothedRate(at(0 to 100, 5 to 105, 26 to 130)))
        // The smoothed rate ignores the pair before the 25-minute gap and uses (160 - 150) / 5 =
        // 2.0.
        assertEquals(2.0, RateMath.smoothedRate(at(0 to 100, 25 to 150, 30 to 160))!!, 1e-9)
        // recentRates drops the gapped interval from minute 5 to 30, keeping 2.0 and 1.0 from the
        // run after it.
        assertEquals(listOf(2.0, 1.0), RateMath.recentRates(at(0 to 100, 5 to 105, 30 to 110, 35 to 120, 40 to 125), 4))
    }

    @Test fun smoothedRateAveragesOnlyAgreeingOrZeroPairs() {
        // A flat pair (0) with a rising pair (2) averages to 1.0. A falling -1 against a rising 2
        // disagree, so only the latest pair, 2.0, is used.
        assertEquals(1.0, RateMath.smoothedRate(every(5, 100, 100, 110))!!, 1e-9)
        assertEquals(2.0, RateMath.smoothedRate(every(5, 105, 100, 110))!!, 1e-9)
    }

    @Test fun projectionsClampAndDecayOnlyTowardZero() {
        // project clamps to 0..600, while projectForDisplay clamps to 39..400. For example, 60 -
        // 45 = 15 becomes 39.
        assertEquals(600, RateMath.project(120, 40.0, 15))
        assertEquals(0, RateMath.project(50, -10.0, 15))
        assertEquals(400, RateMath.projectForDisplay(300, 10.0, 15.0))
        assertEquals(39, RateMath.projectForDisplay(60, -3.0, 15.0))
        // 590 + 25 is clamped to 600.
        assertEquals(d(5 to 600), projectWithDecay(590, 5.0, 0.0, 5))
        // A deceleration pointing the same way as the rate leaves the rate unchanged.
        assertEquals(d(5 to 110, 10 to 120), projectWithDecay(100, 2.0, 1.0, 10))
        assertEquals(d(5 to 95, 10 to 90), projectWithDecay(100, -1.0, -1.0, 10))
        // A deceleration of 3 on a rate of -1 stops the rate at 0 instead of reversing it.
        assertEquals(d(5 to 95, 10 to 95), projectWithDecay(100, -1.0, 3.0, 10))
        assertTrue(projectWithDecay(100, 1.0, 0.0, 0).isEmpty())
    }

    @Test fun trajectoryJudgesNoiseBreakoutAndDeceleration() {
        fun t(vararg r: Double) = RateMath.assessRateTrajectory(r.toList())
        assertEquals(CONSISTENT, t(5.0, -5.0).kind) // under three rates
        assertEquals(NOISY, t(1.0, 1.0, -1.0).kind) // flip
        assertEquals(NOISY, t(1.0, 1.0, 1.6).kind) // jump over half
        assertEquals(CONSISTENT, t(2.0, 2.0, 3.0).kind) // exactly half is no spike
        assertEquals(NOISY, t(1.0, 0.0, 1.0).kind) // any move from zero
        assertEquals(CONSISTENT, t(1.0, 2.0, 4.0).kind) // breakout within 3x
        assertEquals(NOISY, t(1.0, 2.0, 6.5).kind)
        // Rates shrinking from 3.0 to 2.0 to 1.5 decelerate by the mean step change, (-1.0 - 0.5)
        // / 2 = -0.75.
        assertEquals(Trajectory(DECELERATING, -0.75), t(3.0, 2.0, 1.5))
        assertEquals(Trajectory(DECELERATING, 0.75), t(-3.0, -2.0, -1.5))
        assertEquals(CONSISTENT, t(0.0, 2.0, 1.5).kind) // touches zero
    }
}
