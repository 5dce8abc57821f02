/*
 * Tracks glucose value and its per-minute rate with a constant-rate Kalman filter whose state
 * persists across calls to update. The first update seeds the value from the reading, with zero
 * rate and preset variances. Each later update predicts forward by the elapsed minutes, then
 * corrects with the new reading. Readings must arrive in increasing time order, since ones that do
 * not advance the clock are ignored. Each result also carries standard deviations taken from the
 * covariance diagonal.
 */
@file:JvmName("KalmanRateEstimatorKt")

package org.sollano.ratemath

import kotlin.math.sqrt

/**
 * Two-state CGM filter: [value] mg/dL and [rate] mg/dL per minute. This
 * estimates the rate of change directly instead of differencing noisy SGVs, so
 * one transient reading does not become a velocity spike.
 */
class KalmanRateEstimator(
    private val processNoiseIntensity: Double = DEFAULT_PROCESS_NOISE_INTENSITY,
    private val measurementNoiseVariance: Double = DEFAULT_MEASUREMENT_NOISE_VARIANCE,
) {
    private var initialized = false
    private var lastEpochMillis: Long? = null
    private var value = 0.0
    private var rate = 0.0
    private var pVV = 0.0
    private var pVR = 0.0
    private var pRR = 0.0

    fun update(epochMillis: Long, sgv: Int): KalmanEstimate {
        val previousTime = lastEpochMillis
        if (!initialized || previousTime == null) {
            value = sgv.toDouble()
            rate = 0.0
            pVV = measurementNoiseVariance
            pVR = 0.0
            pRR = INITIAL_RATE_VARIANCE
            lastEpochMillis = epochMillis
            initialized = true
            return currentEstimate()
        }

        val dtMinutes = (epochMillis - previousTime) / 60000.0
        // Zero or negative elapsed time, from a duplicate or out-of-order reading, leaves every
        // field unchanged, including lastEpochMillis.
        if (dtMinutes <= 0.0) return currentEstimate()

        val predictedValue = value + rate * dtMinutes
        val dtSq = dtMinutes * dtMinutes

        // Discrete white-noise acceleration model, upper triangle only.
        val predVV = pVV + 2.0 * dtMinutes * pVR + dtSq * pRR +
            dtMinutes * dtSq * processNoiseIntensity / 3.0
        val predVR = pVR + dtMinutes * pRR + dtSq * processNoiseIntensity / 2.0
        val predRR = pRR + dtMinutes * processNoiseIntensity

        // Example with defaults: seeded at 100 mg/dL, a reading of 110 five minutes later gives
        // predVV ≈ 200.83, predVR = 20.25, innovation 10 and innovation variance ≈ 300.83, so
        // value ≈ 106.68 and rate ≈ 0.67 mg/dL per minute.
        val innovation = sgv - predictedValue
        val innovationVariance = predVV + measurementNoiseVariance
        val valueGain = predVV / innovationVariance
        val rateGain = predVR / innovationVariance

        value = predictedValue + valueGain * innovation
        rate += rateGain * innovation
        pVV = (1.0 - valueGain) * predVV
        pVR = (1.0 - valueGain) * predVR
        pRR = predRR - rateGain * predVR
        lastEpochMillis = epochMillis
        return currentEstimate()
    }

    private fun currentEstimate(): KalmanEstimate = KalmanEstimate(
        value = value,
        ratePerMinute = rate,
        valuePredictionStdDev = sqrt(pVV.coerceAtLeast(0.0)),
        ratePredictionStdDev = sqrt(pRR.coerceAtLeast(0.0)),
    )

    companion object {
        const val DEFAULT_PROCESS_NOISE_INTENSITY: Double = 0.02
        const val DEFAULT_MEASUREMENT_NOISE_VARIANCE: Double = 100.0 // 10 mg/dL CGM noise squared.
        const val INITIAL_RATE_VARIANCE: Double = 4.0 // 2 mg/dL/min initial rate uncertainty squared.
    }
}

/**
 * Run [KalmanRateEstimator] over the latest continuous rate-series run.
 *
 * Runs a fresh KalmanRateEstimator over the points RateMath keeps as the latest continuous run, in
 * the order returned, so no filter state carries between calls.
 */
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
