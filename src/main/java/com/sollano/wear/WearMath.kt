/*
 * Shared watch-side math that turns raw glucose readings and timestamps into display values,
 * rates, fog zones, status text and alert decisions. Readings enter as (epoch millis, mg/dL)
 * pairs, pass the plausibility range, and then feed rate estimation, sparkline segmentation or
 * batch upload. Severity, trend arrows and projections are delegated to the ratemath library.
 * Phone-suppression helpers work as a pair: the caller stores the result of nextLastPhoneSeenMs
 * and passes it back into shouldSuppressStandaloneAlert.
 */
package com.sollano.wear

import java.net.URI
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import org.sollano.ratemath.RateConsensus
import org.sollano.ratemath.RateMath
import org.sollano.ratemath.RatePoint
import org.sollano.ratemath.SeverityEngine
import org.sollano.ratemath.TrendArrow

object WearMath {
    const val MAX_DELTA_GAP_MS = 20 * 60 * 1000L
    const val MAX_RATE_GAP_MS = 20 * 60 * 1000L
    const val MIN_RATE_SPAN_MS = 2 * 60 * 1000L
    const val SPARKLINE_GAP_MS = 15 * 60 * 1000L
    /**
     * Readings outside 20..600 are dropped by the rate helpers, sparkline windowing and batch
     * building alike.
     */
    const val PLAUSIBLE_MIN_MGDL = 20
    const val PLAUSIBLE_MAX_MGDL = 600
    private const val MAX_PLAUSIBLE_RATE = 15.0
    // How long a recent phone push keeps the watch from sounding a second alarm.
    // The window runs from the last phone-reported reading, not from "phone link alive".
    // Standalone mode removes the suppression entirely.
    const val PHONE_SUPPRESSION_GRACE_MS = 15 * 60 * 1000L
    // Suppression is keyed off what the phone reported, not off "the link is up":
    // a link-only contact never moves the last-seen time.
    enum class PhoneEvidence { PHONE_PUSH, LINK_ONLY }
    const val NEAR_PROJECTION_MINUTES = 15.0
    const val FAR_PROJECTION_MINUTES = 30.0

    fun localSeverity(value: Int, ratePerMin: Double?): String =
        SeverityEngine.classify(value, ratePerMin).severity

    /**
     * Any string other than "red" or "yellow" ranks as 0, so an unknown severity never outranks a
     * known one.
     */
    private fun rank(s: String): Int = when (s) {
        "red" -> 2
        "yellow" -> 1
        else -> 0
    }

    /**
     * On equal rank the first argument wins, so maxSeverity("red", "red") returns a.
     */
    fun maxSeverity(a: String, b: String): String = if (rank(b) > rank(a)) b else a

    fun projectMgdl(value: Int, ratePerMin: Double, minutes: Double): Int =
        RateMath.projectForDisplay(value, ratePerMin, minutes)

    fun arrowForRate(rate: Double?): Pair<String, String> {
        // A rate the library cannot map to an arrow yields the pair ("UNKNOWN", "?") instead of a
        // wire name and symbol.
        val arrow = TrendArrow.fromKnownRate(rate) ?: return "UNKNOWN" to "?"
        val wire = when (arrow) {
            TrendArrow.DOUBLE_UP -> "DOUBLE_UP"
            TrendArrow.UP -> "SINGLE_UP"
            TrendArrow.SLOWLY_RISING -> "FORTY_FIVE_UP"
            TrendArrow.FLAT -> "FLAT"
            TrendArrow.SLOWLY_FALLING -> "FORTY_FIVE_DOWN"
            TrendArrow.DOWN -> "SINGLE_DOWN"
            TrendArrow.DOUBLE_DOWN -> "DOUBLE_DOWN"
        }
        return wire to arrow.symbol
    }

    fun formatMomentumRate(ratePerMin: Double?, verbose: Boolean): String? {
        if (ratePerMin == null || !ratePerMin.isFinite()) return null
        // Round to one decimal FIRST, then zero: a rate that rounds to "-0.0" must not show
        // a minus sign.
        val rounded = (ratePerMin * 10).roundToInt() / 10.0
        // Worked example: 1.26 becomes 12.6, rounds to 13 and gives 1.3, shown as "+1.3/m"; -2.04
        // gives -20 and "-2.0/m".
        val clean = if (abs(rounded) < 0.05) 0.0 else rounded
        val sign = if (clean >= 0) "+" else ""
        val body = String.format(Locale.US, "%s%.1f", sign, clean)
        return if (verbose) "$body mg/dL/m" else "$body/m"
    }

    fun shouldSuppressStandaloneAlert(
        syncSource: String,
        phoneConnected: Boolean,
        lastPhoneSeenMs: Long,
        nowMs: Long,
        graceMs: Long = PHONE_SUPPRESSION_GRACE_MS,
        standaloneMode: Boolean = false,
    ): Boolean {
        if (standaloneMode) return false
        // A "Phone" sync source suppresses on its own; otherwise the link must be up and the last
        // push no older than the grace. A negative age, for example a skewed clock, fails the
        // 0..graceMs range.
        val phoneLive =
            syncSource == "Phone" ||
                (phoneConnected && lastPhoneSeenMs > 0L && (nowMs - lastPhoneSeenMs) in 0..graceMs)
        return phoneLive
    }

    /**
     * Only a PHONE_PUSH advances the timestamp; LINK_ONLY hands back previousMs unchanged.
     */
    fun nextLastPhoneSeenMs(previousMs: Long, nowMs: Long, evidence: PhoneEvidence): Long =
        if (evidence == PhoneEvidence.PHONE_PUSH) nowMs else previousMs

    /**
     * Only a fresh READING in 1..69 breaks silence; 0 counts as no value and 70 does not qualify.
     */
    fun shouldBreakWatchSilence(sgv: Int, stateType: String, stale: Boolean): Boolean =
        stateType == "READING" && !stale && sgv in 1..69

    // gauge 40..300
    fun gaugeValue(hasReading: Boolean, sgv: Int): Float? =
        if (!hasReading || sgv <= 0) null else sgv.toFloat().coerceIn(40f, 300f)

    // complication 40..400; stale -> 0
    fun complicationValue(hasReading: Boolean, stale: Boolean, sgv: Int): Float? =
        if (!hasReading || sgv <= 0) null
        else if (stale) 0f else sgv.toFloat().coerceIn(40f, 400f)

    enum class WatchFogZone { IN_RANGE, LOW_WARN, LOW_URGENT, HIGH_WARN, HIGH_URGENT, STALE }

    fun fogZone(
        hasReading: Boolean,
        stale: Boolean,
        sgv: Int,
        lowTarget: Int = 70,
        severeLow: Int = 60,
        highTarget: Int = 180,
        severeHigh: Int = 250,
        ratePerMin: Double? = null,
        projected15m: Int? = null,
    ): WatchFogZone {
        // Worked example with the defaults: sgv 65 at -0.6/min returns LOW_URGENT, while sgv 75
        // with projected15m 68 passes the urgent checks and returns LOW_WARN at the sgv <= 80
        // branch.
        if (!hasReading || stale || sgv <= 0) return WatchFogZone.STALE
        // Safety-first low handling:
        // Any reading at/below severe low fogs as urgent regardless of rate or projection.
        if (sgv <= severeLow) return WatchFogZone.LOW_URGENT
        // In the low-warn band, rapid descent or a projection that will cross into severe low
        // should also fog immediately so the user can see the boundary change at a glance.
        if (sgv < lowTarget && ((ratePerMin != null && ratePerMin <= -0.5) || (projected15m != null && projected15m <= severeLow))) {
            return WatchFogZone.LOW_URGENT
        }
        // Even an in-range or high reading fogs urgent low when its 15-minute projection reaches
        // severeLow.
        if (projected15m != null && projected15m <= severeLow) return WatchFogZone.LOW_URGENT
        // Below the low target, or only just in range (up to 80) with a projection at or below
        // the low target, warns low.
        if (sgv < lowTarget || (sgv <= 80 && projected15m != null && projected15m <= lowTarget)) {
            return WatchFogZone.LOW_WARN
        }
        // Safety-first high fog: any reading at/above severeHigh fogs as urgent. Above target but
        // below severe, rising or projected movement can strengthen the urgent cue.
        if (sgv >= severeHigh) return WatchFogZone.HIGH_URGENT
        // Worked example: sgv 200 rising at 2.0/min is HIGH_URGENT, while sgv 200 at 1.0/min with
        // no projection falls through to HIGH_WARN.
        if (sgv > highTarget && ((ratePerMin != null && ratePerMin >= 2.0) || (projected15m != null && projected15m >= severeHigh))) return WatchFogZone.HIGH_URGENT
        if (sgv > highTarget) return WatchFogZone.HIGH_WARN
        return WatchFogZone.IN_RANGE
    }

    // Uses the shared trend math; implausibly steep rates are dropped
    fun estimateRateFromHistory(points: List<Pair<Long, Int>>): Double? =
        RateConsensus.strictRegressionRate(
            points.plausible(),
            4,
            20.0,
            2.0,
        )?.takeIf { abs(it) <= MAX_PLAUSIBLE_RATE }

    /**
     * The rate comes from the last two entries of the series RateMath.rateSeries builds. For
     * example, 100 then 94 five minutes later gives -1.2 mg/dL per minute. Spans under 2 or over
     * 20 minutes give null.
     */
    fun twoPointRate(points: List<Pair<Long, Int>>): Double? {
        val series = RateMath.rateSeries(points.plausible())
        if (series.size < 2) return null
        val previous = series[series.lastIndex - 1]
        val latest = series.last()
        val minutes = (latest.epochMillis - previous.epochMillis) / 60_000.0
        if (minutes < 2.0 || minutes > 20.0) return null
        return (latest.sgv - previous.sgv) / minutes
    }

    /**
     * Points need a positive timestamp and a value inside the plausible range before they become
     * RatePoints.
     */
    private fun List<Pair<Long, Int>>.plausible(): List<RatePoint> =
        filter { (t, v) -> t > 0L && v in PLAUSIBLE_MIN_MGDL..PLAUSIBLE_MAX_MGDL }
            .map { (t, v) -> RatePoint(t, v) }

    fun recentDelta(latestSgv: Int, latestTimeMs: Long, prevSgv: Int?, prevTimeMs: Long?): Int? {
        if (prevSgv == null || prevTimeMs == null) return null
        val gap = latestTimeMs - prevTimeMs
        // The gap must fall in (0, 20 min]. Equal or reversed timestamps and older previous
        // readings give null.
        if (gap <= 0 || gap > MAX_DELTA_GAP_MS) return null
        return latestSgv - prevSgv
    }

    /**
     * Plausible points inside the inclusive window are sorted by time and split into segments
     * wherever consecutive points sit more than maxGapMs apart. With the default 15-minute gap,
     * points at 0, 5 and 25 minutes give [[0, 5], [25]].
     */
    fun filterSparklineWindow(points: List<Pair<Long, Int>>, startWindowMs: Long, endWindowMs: Long, maxGapMs: Long = SPARKLINE_GAP_MS): List<List<Pair<Long, Int>>> {
        val filtered = points
            .filter { (t, v) -> t in startWindowMs..endWindowMs && v in PLAUSIBLE_MIN_MGDL..PLAUSIBLE_MAX_MGDL }
            .sortedBy { it.first }
        if (filtered.isEmpty()) return emptyList()
        val segments = mutableListOf<MutableList<Pair<Long, Int>>>()
        for (pt in filtered) {
            val current = segments.lastOrNull()
            if (current == null || pt.first - current.last().first > maxGapMs) {
                segments += mutableListOf(pt)
            } else {
                current += pt
            }
        }
        return segments
    }

    fun formatStatusForRoundBezel(statusText: String): String {
        if (statusText.length <= 18) return statusText
        val idx = statusText.indexOf(" · SILENCED")
        // Text without the silenced suffix, or starting with it, is returned unchanged even when
        // it is long.
        if (idx <= 0) return statusText
        val head = statusText.substring(0, idx)
        // Skipping three characters drops the " · " separator. For example, "STALE · 12M ·
        // SILENCED 5 MIN" becomes "STALE · 12M" and "SILENCED 5 MIN" on two lines.
        val tail = statusText.substring(idx + 3)
        return "$head\n$tail"
    }

    fun statusText(
        silenced: Boolean,
        silenceRemainingMin: Int,
        hasReading: Boolean,
        stale: Boolean,
        ageMin: Long,
        bucketLabel: String,
    ): String {
        // The label is uppercased, so it appears as "5 MIN" or "UNTIL OFF"; a zero remaining time
        // gives an empty label and a bare "SILENCED".
        val silenceText = silenceLabel(silenceRemainingMin).uppercase()
        // Without a reading, silence replaces the WAITING text entirely instead of being appended
        // to it.
        if (silenced && !hasReading) return if (silenceText.isNotEmpty()) "SILENCED · $silenceText" else "SILENCED"
        val base = when {
            !hasReading -> "WAITING"
            stale -> "STALE · ${ageMin}M"
            else -> bucketLabel
        }
        if (!silenced) return base
        return if (silenceText.isNotEmpty()) "$base · SILENCED $silenceText" else "$base · SILENCED"
    }

    /**
     * Negative minutes mean indefinite silence. Worked example: 125 gives "2 hr 5 min", and 120
     * gives "2 hr".
     */
    fun silenceLabel(remainingMin: Int): String {
        if (remainingMin < 0) return "until off"
        if (remainingMin == 0) return ""
        if (remainingMin < 60) return "$remainingMin min"
        val hours = remainingMin / 60
        val minutes = remainingMin % 60
        return if (minutes == 0) "$hours hr" else "$hours hr $minutes min"
    }

    data class SilenceNow(val silenced: Boolean, val remainingMin: Int)

    fun silenceNow(phoneUntilMs: Long, localUntilMs: Long, legacyFlag: Boolean, legacyRemainingMin: Int, nowMs: Long): SilenceNow {
        // Long.MAX_VALUE from the phone means "until off".
        if (phoneUntilMs == Long.MAX_VALUE) return SilenceNow(true, -1)
        val untilMs = maxOf(phoneUntilMs, localUntilMs)
        // Round the remaining time up to whole minutes.
        if (untilMs > nowMs) return SilenceNow(true, ((untilMs - nowMs + 59_999L) / 60_000L).toInt())
        /**
         * The legacy flag and minutes count only when the phone has sent no deadline, that is when
         * phoneUntilMs is 0.
         */
        if (legacyFlag && phoneUntilMs == 0L) return SilenceNow(true, legacyRemainingMin)
        return SilenceNow(false, 0)
    }

    // https is required except localhost/emulator HTTP for local development; empty is rejected.
    fun isAllowedServerUrl(url: String): Boolean {
        // Trailing slashes are removed before parsing. A string that fails to parse, or that has
        // no scheme or host, is rejected.
        val trimmed = url.trim().trimEnd('/')
        if (trimmed.isEmpty()) return false
        if (trimmed.any { it.isWhitespace() }) return false
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.US) ?: return false
        val host = uri.host?.lowercase(Locale.US) ?: return false
        if (host.isBlank()) return false
        return scheme == "https" || (scheme == "http" && (host == "localhost" || host == "127.0.0.1" || host == "10.0.2.2"))
    }

    fun buildBatchReadings(items: List<Pair<Long, Int>>, nowMs: Long): List<Pair<Long, Int>> {
        // Timestamps up to five minutes ahead of nowMs are still accepted.
        val latestAllowedMs = nowMs + 5 * 60 * 1000L
        // associate keeps one value per timestamp, and a later duplicate in the input replaces an
        // earlier one; the result is then sorted by time.
        return items
            .filter { (t, v) -> t > 0L && t <= latestAllowedMs && v in PLAUSIBLE_MIN_MGDL..PLAUSIBLE_MAX_MGDL }
            .associate { it }
            .toList()
            .sortedBy { it.first }
    }

    // Full-fill only for urgent readings (sgv <= 60 or > 400)
    fun useFullFill(hasReading: Boolean, stale: Boolean, sgv: Int): Boolean =
        hasReading && !stale && (sgv <= 60 || sgv > 400)
}
