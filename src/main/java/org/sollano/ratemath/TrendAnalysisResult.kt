/*
 * Holds one finished trend analysis and renders it as text. The ui-prefixed fields default to the
 * primary rate, arrow, phase and projections, so a caller can override only some of them. Both
 * formatters read displayRate, phase and arrow, not the ui-prefixed values.
 */
package org.sollano.ratemath

import java.util.Locale

/**
 * Complete trend analysis result.
 */
data class TrendAnalysisResult(
    val displayRate: Double,
    val rawTwoPointRate: Double?,
    val consensusRate: Double?,
    val arrow: TrendArrow,
    val phase: TrendPhase,
    val deltaFromPrevious: Int?,
    val projected15m: Int,
    val projected30m: Int,
    val isReversal: Boolean,
    // UI-specific values, defaulting to the primary ones
    val uiRate: Double = displayRate,
    val uiArrow: TrendArrow = arrow,
    val uiPhase: TrendPhase = phase,
    val uiProjected15m: Int = projected15m,
    val uiProjected30m: Int = projected30m,
) {
    /**
     * Human-readable summary: phase label followed by the signed rate.
     */
    fun formattedSummary(): String {
        val phaseText = phase.displayLabel
        // Only positive rates get an explicit plus sign. Negative rates carry the minus from
        // formatting, and zero gets no sign.
        val sign = if (displayRate > 0) "+" else ""
        // Locale.US keeps the decimal separator a period on every device, so 1.25 becomes "1.3"
        // rather than "1,3".
        val rateValue = String.format(Locale.US, "%.1f", displayRate)
        return "$phaseText · $sign$rateValue mg/dL/min"
    }

    /**
     * Compact format suitable for notification subtext.
     */
    fun notificationSubtext(): String {
        val sign = if (displayRate > 0) "+" else ""
        val rate = String.format(Locale.US, "%.1f", displayRate)
        // The symbol comes from arrow, not uiArrow.
        val arrowIcon = arrow.symbol
        return "$arrowIcon $sign$rate/min (${phase.chipLabel})"
    }
}
