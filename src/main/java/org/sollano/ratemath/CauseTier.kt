/*
 * Names the four sources to which a sustained deviation from glucose's pace can be attributed.
 */
package org.sollano.ratemath

/**
 * Where a sustained deviation from glucose's pace can be sourced.
 */
enum class CauseTier {
    TREATED,
    EXERCISE_ACTIVE,
    EXERCISE_RISK,
    UNEXPLAINED,
}
