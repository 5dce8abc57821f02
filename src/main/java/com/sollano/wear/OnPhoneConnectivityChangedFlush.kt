package com.sollano.wear

import android.content.Context

/**
 * Flushes the pending watch BLE readings when the phone connectivity changes.
 */
internal suspend fun onPhoneConnectivityChangedFlush(appContext: Context) {
    // The flush runs whether the phone just connected or disconnected.
    WearGlucoseStore.flushPendingWatchBleReadings(appContext)
}
