/*
 * Runs a fresh KalmanRateEstimator over the points RateMath keeps as the latest continuous run, in
 * the order returned, so no filter state carries between calls.
 */
@file:JvmName("KalmanRateEstimatorKt")

package org.sollano.ratemath

/** Run [KalmanRateEstimator] over the latest continuous rate-series run. */
fun kalmanEstimate(
    points: List<RatePoint>,
    processNoiseIntensity: Double = KalmanRateEstimator.DEFAULT_PROCESS_NOISE_INTENSITY,
    measurementNoiseVariance: Double = KalmanRateEstimator.DEFAULT_MEASUREMENT_NOISE_VARIANCE,
): KalmanEstimate? {
    val run = RateMath.latestContinuousRun(RateMath.rateSeries(points))
    // An empty run yields null rather than an unseeded estimate.
    if (run.isEmpty()) return null
    val estimator = KalmanRateEstimator(processNoiseIntensity, measurementNoiseVariance)
    var estimate: KalmanEstimate? = null
    run.forEach { estimate = estimator.update(it.epochMillis, it.sgv) }
    return estimate
}
