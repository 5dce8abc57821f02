/*
 * Runs TrendAnalysisEngine.analyze on short reading series and checks the summary it builds:
 * display and consensus rates, arrow, phase, reversal flag, 15- and 30-minute projections and
 * formatted text. A separate UI set of rate, arrow, phase and projection may follow the latest
 * interval while the primary set and its text stay on the consensus. The physiological projection
 * is also tested directly for easing, partial steps and clamping.
 */
package org.sollano.ratemath

import org.junit.Assert.*
import org.junit.Test
import org.sollano.ratemath.TrendPhase.*

class TrendAnalysisEngineTest {
    // The !! makes any null result fail the test at once.
    private fun analyze(step: Int, vararg sgv: Int) = TrendAnalysisEngine.analyze(every(step, *sgv))!!

    @Test fun steadyRiseIsSummarizedAndProjected() {
        val r = analyze(5, 100, 105, 110, 115, 120)
        assertEquals(1.0, r.displayRate, 1e-9)
        assertEquals(TrendArrow.SLOWLY_RISING, r.arrow)
        assertEquals(STEADY_RISE, r.phase)
        assertEquals(5, r.deltaFromPrevious)
        assertEquals(134, r.projected15m) // 120 + 5 + 4.6 + 4.2, easing 0.08 a step
        // Continuing the 0.08 easing for three more steps from 134 reaches 144 at 30 minutes.
        assertEquals(144, r.projected30m)
        assertFalse(r.isReversal)
        // The summary and subtext format the rate with a sign and one decimal.
        assertEquals("Going up · +1.0 mg/dL/min", r.formattedSummary())
        assertEquals("↗ +1.0/min (Going up)", r.notificationSubtext())
    }

    @Test fun noneOneOrFlatReadingsAreStable() {
        assertNull(TrendAnalysisEngine.analyze(emptyList()))
        // A single reading has no two-point rate, so it is STABLE and projects its own value even
        // at 30 minutes.
        val one = TrendAnalysisEngine.analyze(at(0 to 150))!!
        assertEquals(STABLE, one.phase)
        assertNull(one.rawTwoPointRate)
        assertEquals(150, one.projected30m)
        val flat = analyze(5, 100, 100, 100)
        assertEquals(STABLE, flat.phase)
        assertEquals(100, flat.projected15m)
        assertEquals("→ 0.0/min (Steady)", flat.notificationSubtext())
    }

    @Test fun reversalsUseTheLatestInterval() {
        val down = analyze(10, 100, 103, 104, 100) // 0.3, 0.1, -0.4
        assertTrue(down.isReversal)
        assertEquals(PEAKED_TURNING_DOWN, down.phase)
        assertEquals(-0.4, down.displayRate, 1e-9)
        // -0.4 * 15 = -6, so 100 becomes 94.
        assertEquals(94, down.projected15m) // constant slope
        assertEquals("Going down · -0.4 mg/dL/min", down.formattedSummary())
        val up = analyze(5, 120, 110, 100, 105) // -2, -2, 1
        assertTrue(up.isReversal)
        assertEquals(BOTTOMED_TURNING_UP, up.phase)
        assertEquals(1.0, up.displayRate, 1e-9)
        assertEquals(118, up.projected15m) // 105 + 5 + 4.4 + 3.8
        assertEquals(126, up.projected30m)
    }

    @Test fun easingFallThenSharpRiseAnchorsOnlyTheDisplaySet() {
        // The display rate stays on the negative consensus, while the UI set switches to the
        // latest interval of +0.5 and turns upward.
        val r = analyze(10, 130, 120, 112, 107, 112) // -1.0, -0.8, -0.5, 0.5
        assertFalse(r.isReversal)
        assertTrue(r.displayRate < 0)
        assertEquals(r.consensusRate!!, r.displayRate, 1e-9)
        assertEquals(STEADY_FALL, r.phase)
        assertEquals(0.5, r.uiRate, 1e-9)
        assertEquals(TrendArrow.SLOWLY_RISING, r.uiArrow)
        assertEquals(BOTTOMED_TURNING_UP, r.uiPhase)
        assertEquals(118, r.uiProjected15m) // 112 + 2.5 + 1.9 + 1.3
        assertNotEquals(r.uiArrow, r.arrow) // the text shows the primary set
        // The subtext is built from the primary set, so it shows the falling arrow and a minus
        // rate.
        assertTrue(r.notificationSubtext().startsWith(r.arrow.symbol + " -"))
        assertTrue(r.notificationSubtext().endsWith("(Going down)"))
    }

    @Test fun steepeningSwitchesToLatestIntervalAndPhaseComparesIntervals() {
        // The display rate switches to the steepest, latest interval of 1.0 even though the
        // consensus is capped at 0.8 or below.
        val s = analyze(10, 100, 105, 111, 121) // 0.5, 0.6, 1.0
        assertEquals(1.0, s.displayRate, 1e-9)
        assertTrue(s.consensusRate!! <= 0.8) // capped at the smoothed rate
        assertEquals(ACCELERATING_RISE, s.phase)
        assertEquals(135, s.projected15m) // 121 + 5 + 4.8 + 4.6
        assertEquals(LEVELING_OFF_FALL, analyze(10, 150, 141, 137).phase) // -0.9, -0.4
        assertEquals(LEVELING_OFF_RISE, analyze(10, 100, 110, 115).phase) // 1.0, 0.5
    }

    @Test fun physiologicalProjectionEasesRisesAndClamps() {
        val p = TrendAnalysisEngine::calculatePhysiologicalProjection
        assertEquals(114, p(100, 1.0, STEADY_RISE, 17)) // partial step dropped
        assertEquals(113, p(100, 1.0, STABLE, 15)) // eases 0.15 a step
        assertEquals(85, p(100, -1.0, STABLE, 15)) // falls keep their slope
        // 700 stays above the 600 clamp because the rate is too small to trigger clamping.
        assertEquals(700, p(700, 0.05, STABLE, 30)) // tiny rate: unclamped
        // Projections are clamped to 0..600, so 590 rising becomes 600 and 50 falling becomes 0.
        assertEquals(600, p(590, 3.0, ACCELERATING_RISE, 30))
        assertEquals(0, p(50, -5.0, ACCELERATING_FALL, 30))
    }
}
