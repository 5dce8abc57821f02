package org.sollano.ratemath

const val M = 60_000L

/** Readings at (minute, sgv) pairs. */
fun at(vararg p: Pair<Int, Int>) = p.map { RatePoint(it.first * M, it.second) }

/** Readings [step] minutes apart, starting at 0. */
fun every(step: Int, vararg sgv: Int) = sgv.mapIndexed { i, v -> RatePoint(i * step * M, v) }

/** Projection steps at (minutesAhead, value) pairs. */
fun d(vararg p: Pair<Int, Int>) = p.map { DecayedPoint(it.first, it.second) }
