/*
 * Bundles slope estimates from different methods with the newest reading. estimates rebuilds a
 * list on every access from the three client rates, skipping nulls, while backendStyleRate and
 * latestSgv ride alongside without being voted on.
 */
package org.sollano.ratemath

/**
 * The independent glycemic-slope estimates whose agreement is voted over. A null means that
 * estimator had no reading to offer.
 */
data class RateVote(
    val twoPointRate: Double?,
    val kalmanRate: Double?,
    val regressionRate: Double?,
    /** Backend-style rate, kept out of [estimates]; null when not available. */
    val backendStyleRate: Double? = null,
    /** Newest sgv, null when not available. */
    val latestSgv: Int? = null,
) {
    /** The estimates to vote over - every non-null one of the three client rates. */
    val estimates: List<Double>
        get() {
            // The order is fixed as two-point, Kalman, regression; the list is empty when all
            // three are null.
            val values = mutableListOf<Double>()
            twoPointRate?.let { values.add(it) }
            kalmanRate?.let { values.add(it) }
            regressionRate?.let { values.add(it) }
            return values
        }
}
