/*
 * Receives glucose data and control signals from the paired phone over the Wearable Data Layer and
 * forwards each one to WearGlucoseStore. Changed data items at the latest-glucose path are
 * unpacked into a DataMap and stored, ping messages trigger a refresh of watch surfaces, and peer
 * connect or disconnect events report phone connectivity. The service holds no state of its own.
 */
package com.sollano.wear

import android.util.Log
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.WearableListenerService

/**
 * Listens for glucose updates pushed from the phone via the Wearable Data Layer.
 */
class WearDataListenerService : WearableListenerService() {

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        super.onDataChanged(dataEvents)
        // `use` releases the buffer once the loop ends, so no event may be kept after this
        // callback returns.
        dataEvents.use { events ->
            for (event in events) {
                // Deleted items and items at any other path are skipped.
                if (event.type == DataEvent.TYPE_CHANGED && event.dataItem.uri.path == WearGlucoseStore.PATH_GLUCOSE_LATEST) {
                    val map = DataMapItem.fromDataItem(event.dataItem).dataMap
                    // The -1 default only affects this log line when the map has no sgv; the store
                    // receives the whole map.
                    Log.d(TAG, "Received /glucose/latest DataItem from phone: sgv=${map.getInt("sgv", -1)}")
                    WearGlucoseStore.updateFromDataMap(applicationContext, map)
                }
            }
        }
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        super.onMessageReceived(messageEvent)
        if (messageEvent.path == WearGlucoseStore.PATH_GLUCOSE_PING) {
            Log.d(TAG, "Received /glucose/ping wake from phone")
            WearGlucoseStore.refreshWatchSurfaces(applicationContext)
        }
    }

    override fun onPeerConnected(peer: Node) {
        super.onPeerConnected(peer)
        Log.i(TAG, "Phone connected to Pixel Watch (${peer.displayName}) - yielding BLE & flushing watch readings")
        // Connect passes true and disconnect passes false; what follows is left to the store.
        WearGlucoseStore.onPhoneConnectivityChanged(applicationContext, true)
    }

    override fun onPeerDisconnected(peer: Node) {
        super.onPeerDisconnected(peer)
        Log.i(TAG, "Phone disconnected from Pixel Watch (${peer.displayName}) - activating Watch BLE handover!")
        WearGlucoseStore.onPhoneConnectivityChanged(applicationContext, false)
    }

    companion object {
        private const val TAG = "WearDataListener"
    }
}
