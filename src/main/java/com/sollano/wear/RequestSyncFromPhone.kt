package com.sollano.wear

import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.coroutineContext

/**
 * Reads the latest glucose data item, records whether a phone is connected, asks connected nodes
 * to sync and falls back to the cloud when forced, disconnected or the stored reading is stale.
 */
internal suspend fun requestSyncFromPhone(appContext: Context, forceCloudFallback: Boolean) {
    // Stays false if any Bluetooth step throws, which forces the cloud fallback below.
    var phoneConnected = false

    try {
        val buf = Wearable.getDataClient(appContext).dataItems.await()
        // use closes the buffer even if updateFromDataMap throws.
        buf.use {
            for (item in it) {
                if (item.uri.path == WearGlucoseStore.PATH_GLUCOSE_LATEST) {
                    val map = DataMapItem.fromDataItem(item).dataMap
                    WearGlucoseStore.updateFromDataMap(appContext, map)
                }
            }
        }
        val nodes = Wearable.getNodeClient(appContext).connectedNodes.await()
        phoneConnected = nodes.isNotEmpty()
        // Saved before the later steps, so their failures still leave this flag recorded.
        statePrefs(appContext)
            .edit().putBoolean("phone_connected", phoneConnected).apply()

        WearGlucoseStore.syncHandoverToWatchBleApp(appContext)

        // With no connected node the flush is skipped.
        if (phoneConnected) {
            WearGlucoseStore.flushPendingWatchBleReadings(appContext)
        }
        val messageClient = Wearable.getMessageClient(appContext)
        for (node in nodes) {
            try {
                messageClient.sendMessage(node.id, WearGlucoseStore.PATH_REQUEST_SYNC, ByteArray(0)).await()
            } catch (_: Throwable) {
                // A failing node is ignored so the remaining nodes and the cloud fallback still run.
            }
        }
    } catch (e: Throwable) {
        coroutineContext.ensureActive() // a cancelled caller stops here, with no cloud fetch
        Log.d("WearGlucoseStore", "requestSyncFromPhone Bluetooth step skipped: ${e.message}")
    }

    val current = WearGlucoseStore.load(appContext)
    // Example: a 6-minute-old reading or an sgv of 0 triggers a cloud fetch even with a phone
    // connected.
    if (forceCloudFallback || !phoneConnected || current.ageMinutes() >= 5 || current.sgv <= 0) {
        WearGlucoseStore.fetchDirectFromCloudIfNeeded(appContext)
    }
}
