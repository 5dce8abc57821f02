package org.sollano.ratemath.example

import java.io.File
import java.util.Locale
import org.sollano.ratemath.RateConsensus
import org.sollano.ratemath.RatePoint
import org.sollano.ratemath.TrendAnalysisEngine

/**
 * Reads `epochMillis,sgv` lines from the file named by args[0] (blank lines and lines starting with
 * '#' are skipped), then prints the trend analysis and the rate vote.
 *
 * Run: see README.md ("The library's example").
 */
fun main(args: Array<String>) {
    val path = args.firstOrNull() ?: return println("usage: RateMathExample <readings.csv>")
    val points = File(path).readLines().map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .map { line ->
            val (millis, sgv) = line.split(",").map { it.trim() }
            RatePoint(millis.toLong(), sgv.toInt())
        }
    val trend = TrendAnalysisEngine.analyze(points) ?: return println("no readings in $path")
    println("Readings:   ${points.size}, latest ${points.maxBy { it.epochMillis }.sgv} mg/dL")
    println("Trend:      ${trend.formattedSummary()}")
    println("Arrow:      ${trend.arrow.symbol} (${trend.arrow.nameString})")
    println("Phase:      ${trend.phase}")
    println("Projected:  ${trend.projected15m} mg/dL in 15 min, ${trend.projected30m} mg/dL in 30 min")

    val vote = RateConsensus.vote(points)
    fun rate(r: Double?) = r?.let { String.format(Locale.US, "%+.2f", it) } ?: "n/a"
    println("Rate vote:  two-point ${rate(vote.twoPointRate)}, Kalman ${rate(vote.kalmanRate)}, " +
        "regression ${rate(vote.regressionRate)} mg/dL/min")
    println("Consensus:  ${rate(RateConsensus.consensusRate(vote))} mg/dL/min, " +
        "estimates agree: ${RateConsensus.estimatesAgree(vote)}")
}
