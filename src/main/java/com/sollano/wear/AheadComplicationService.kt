/*
 * Supplies the watch-face glucose complication from WearGlucoseStore's saved state. Each request
 * loads the state and passes it, with the requested type, to dataFor, which builds short-text or
 * ranged-value data. The editor preview goes through the same dataFor with a fixed reading, so
 * previews and live data are built alike.
 */
package com.sollano.wear

import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.NoDataComplicationData
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceService
import androidx.wear.watchface.complications.datasource.ComplicationRequest

/**
 * Glucose complication: SHORT_TEXT shows the value and arrow, RANGED_VALUE places the value on
 * 0..400. Without a reading it answers no-data.
 */
class AheadComplicationService : ComplicationDataSourceService() {

    override fun onComplicationRequest(
        request: ComplicationRequest,
        listener: ComplicationRequestListener
    ) {
        // The state is loaded again on every request rather than held in the service, so the
        // complication shows whatever the store saved last.
        listener.onComplicationData(dataFor(request.complicationType, WearGlucoseStore.load(this)))
    }

    /**
     * A fixed 112 with a flat arrow, stamped with the current time, so hasReading holds and the
     * preview shows real-looking data.
     */
    override fun getPreviewData(type: ComplicationType): ComplicationData? =
        dataFor(
            type,
            WearGlucoseStore.WristGlucoseState(
                stateType = "READING",
                sgv = 112,
                arrowSymbol = "→",
                readingTimeMs = System.currentTimeMillis()
            )
        )

    private fun dataFor(type: ComplicationType, state: WearGlucoseStore.WristGlucoseState): ComplicationData? {
        // A state without a reading (NO_DATA, or sgv not above 0) answers no-data for every type,
        // before the type is even looked at.
        if (!state.hasReading()) return NoDataComplicationData()
        val text = PlainComplicationText.Builder("${state.sgv}${state.arrowSymbol}").build()
        val description = PlainComplicationText.Builder("Glucose ${state.sgv} mg/dL").build()
        return when (type) {
            ComplicationType.SHORT_TEXT -> ShortTextComplicationData.Builder(text, description).build()
            // The bar's value comes from WearMath.complicationValue with the stale flag; a null
            // result puts the bar at 0 on the fixed 0..400 scale. Any other type gets null.
            ComplicationType.RANGED_VALUE -> RangedValueComplicationData.Builder(
                WearMath.complicationValue(true, state.isStaleNow(), state.sgv) ?: 0f,
                0f,
                400f,
                description
            ).setText(text).build()
            else -> null
        }
    }
}
