package com.sollano.wear

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class WearBleBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "WearBleReceiver"
        const val ACTION_GLUCOSE_UPDATE = "com.ahead.ble.action.GLUCOSE_UPDATE"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        if (intent.action != ACTION_GLUCOSE_UPDATE) return

        // Only accept broadcasts flagged as coming from the BLE source
        val source = intent.getStringExtra("source")
        if (source != "com.ahead.ble") return

        // Verify this is not a configuration-only broadcast
        val isConfigOnly = intent.getBooleanExtra("configOnly", false)
        if (isConfigOnly) return

        // validate required fields are present
        if (!intent.hasExtra("mgDl") || !intent.hasExtra("timestampMillis")) return

        val mgDl = intent.getIntExtra("mgDl", -1)
        val timestampMillis = intent.getLongExtra("timestampMillis", -1L)
        val trendRate = if (intent.hasExtra("trendRate")) intent.getDoubleExtra("trendRate", Double.NaN) else null
        val isBackfill = intent.getBooleanExtra("isBackfill", false)

        // Basic range validation / guardrail
        if (mgDl !in WearMath.PLAUSIBLE_MIN_MGDL..WearMath.PLAUSIBLE_MAX_MGDL || timestampMillis <= 0L) return

        Log.i(TAG, "Direct Watch BLE reading received: mgDl=$mgDl ts=$timestampMillis rate=$trendRate backfill=$isBackfill")

        // Hand the reading to the glucose store; a NaN rate is passed as missing
        WearGlucoseStore.ingestDirectWatchBleReading(
            context.applicationContext,
            mgDl,
            timestampMillis,
            trendRate?.takeIf { !it.isNaN() },
            isBackfill
        )
    }
}
