/*
 * Checks the rate-consensus helpers. vote collects the two-point, Kalman, regression and
 * backend-style rates plus the latest sgv. consensusRate takes a median of the estimates and may
 * cap it. maxDisagreement and estimatesAgree measure their spread, and the two regression fits
 * differ in which readings they keep.
 */
package org.sollano.ratemath

import org.junit.Assert.*
import org.junit.Test
import org.sollano.ratemath.RateConsensus.consensusRate
import org.sollano.ratemath.RateConsensus.estimatesAgree
import org.sollano.ratemath.RateConsensus.linearRegressionRate
import org.sollano.ratemath.RateConsensus.maxDisagreement
import org.sollano.ratemath.RateConsensus.strictRegressionRate
import org.sollano.ratemath.RateConsensus.vote

class RateConsensusTest {
    @Test fun voteBundlesEstimatesAndTheirMedian() {
        // For 100, 105 and 112 at 5-minute steps, the two-point rate is 7/5 = 1.4 and the
        // regression slope is 60/50 = 1.2.
        val pts = every(5, 100, 105, 112)
        val v = vote(pts)
        assertEquals(1.4, v.twoPointRate!!, 1e-9)
        assertEquals(kalmanEstimate(pts)!!.ratePerMinute, v.kalmanRate!!, 1e-12)
        assertEquals(1.2, v.regressionRate!!, 1e-9)
        assertEquals(1.2, v.backendStyleRate!!, 1e-9)
        assertEquals(112, v.latestSgv)
        // A median of 1.2 and a spread of 1.4 minus the Kalman rate both require the Kalman rate
        // to be the lowest estimate, at or below 1.2.
        assertEquals(1.2, consensusRate(v)!!, 1e-9)
        assertEquals(1.4 - v.kalmanRate!!, maxDisagreement(v)!!, 1e-9)
        assertTrue(estimatesAgree(v))
        assertEquals(1.2, linearRegressionRate(pts)!!, 1e-9)
        assertEquals(1.2, strictRegressionRate(pts)!!, 1e-9)
    }

    @Test fun consensusIsACappedMedianAndAgreementIsInclusive() {
        val v = RateVote(0.5, 1.0, 2.0)
        // The spread is 2.0 - 0.5 = 1.5. The default limit rejects it, while an explicit 1.5
        // accepts it, so the check is inclusive.
        assertEquals(1.5, maxDisagreement(v)!!, 1e-9)
        assertFalse(estimatesAgree(v))
        assertTrue(estimatesAgree(v, 1.5))
        assertEquals(1.0, consensusRate(v)!!, 1e-9)
        // With two estimates the median is their mean, (0.5 + 2.0) / 2 = 1.25.
        assertEquals(1.25, consensusRate(RateVote(0.5, null, 2.0))!!, 1e-9)
        // The median 1.0 is capped to the backend-style 0.8 when the latest sgv is 150, but stays
        // 1.0 when it is 80.
        assertEquals(0.8, consensusRate(v.copy(backendStyleRate = 0.8, latestSgv = 150))!!, 1e-9)
        assertEquals(1.0, consensusRate(v.copy(backendStyleRate = 0.8, latestSgv = 80))!!, 1e-9)
        // A falling median of -1.0 is not pulled toward a steeper backend rate of -3.0.
        assertEquals(-1.0, consensusRate(RateVote(-1.0, null, null, -3.0, 150))!!, 1e-9)
        // No estimates give no consensus and no spread yet still count as agreeing. A single
        // estimate gives no spread.
        assertNull(consensusRate(RateVote(null, null, null)))
        assertNull(maxDisagreement(RateVote(1.0, null, null)))
        assertTrue(estimatesAgree(RateVote(null, null, null)))
    }

    @Test fun regressionFitsTheLatestContinuousRun() {
        // The 25-minute gap drops the three 300s, leaving 100 to 110 over 5 minutes, which is 2.0.
        assertEquals(2.0, linearRegressionRate(at(0 to 300, 5 to 300, 10 to 300, 35 to 100, 40 to 110))!!, 1e-9)
        // gap before the newest reading: the whole series is fitted
        assertEquals(1.0, linearRegressionRate(at(0 to 100, 5 to 105, 30 to 130))!!, 1e-9)
        // maxPoints = 2 keeps only 100 then 110, which is 10/5 = 2.0.
        assertEquals(2.0, linearRegressionRate(every(5, 100, 100, 100, 110), maxPoints = 2)!!, 1e-9)
        assertNull(linearRegressionRate(at(0 to 100)))
    }

    @Test fun strictRegressionKeepsAShortRecentWindow() {
        // The strict fit keeps readings up to 15 minutes before the newest and drops those 20 or
        // more minutes back, so the outlier 300 is never fitted. Each case then has a slope of
        // 1.0.
        assertEquals(1.0, strictRegressionRate(at(0 to 300, 5 to 300, 30 to 130, 35 to 135, 40 to 140))!!, 1e-9)
        assertEquals(1.0, strictRegressionRate(at(0 to 300, 5 to 125, 10 to 130, 15 to 135, 20 to 140))!!, 1e-9)
        assertEquals(1.0, strictRegressionRate(at(0 to 300, 10 to 110, 20 to 120, 25 to 125))!!, 1e-9)
        val oneMinute = listOf(RatePoint(0, 100), RatePoint(M, 110))
        assertNull(strictRegressionRate(oneMinute)) // span under 2 min
        // The plain fit accepts the same one-minute pair and gives 10 per minute.
        assertEquals(10.0, linearRegressionRate(oneMinute)!!, 1e-9)
    }
}
