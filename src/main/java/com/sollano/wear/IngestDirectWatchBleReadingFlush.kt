package com.sollano.wear

import android.content.Context

/**
 * Flushes the pending watch BLE readings after a direct watch BLE reading was ingested.
 */
internal suspend fun ingestDirectWatchBleReadingFlush(appContext: Context) {
    // Delegates straight to the store, with no connectivity check at this point.
    WearGlucoseStore.flushPendingWatchBleReadings(appContext)
}
