package org.sollano.ratemath

/**
 * How unusual a reading is against the personal baseline for its hour.
 */
enum class PersonalAnomalyTier {
    INSUFFICIENT_HISTORY,
    TYPICAL,
    SOMEWHAT_UNUSUAL,
    HIGHLY_UNUSUAL,
}
