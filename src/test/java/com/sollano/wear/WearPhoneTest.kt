/*
 * Tests how WearDataListenerService handles the phone. A data change on /glucose/latest fills the
 * store, while an item on another path is ignored. A ping message leaves the state unchanged. A
 * peer disconnect broadcasts a sensor handover to the BLE app and marks the phone as disconnected.
 * Events are built by hand from DataMaps, so the service's callbacks can be called directly.
 */
package com.sollano.wear

import android.net.Uri
import com.google.android.gms.common.data.DataHolder
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WearPhoneTest {
    // DataEventBuffer's real rows can't be read on the JVM (Play services' asset lookup breaks
    // HotSpot's protected-access check), so the buffer hands out plain events.
    @Suppress("ABSTRACT_CLASS_MEMBER_NOT_IMPLEMENTED")
    private class Events(private val list: List<DataEvent>) : DataEventBuffer(DataHolder.empty(0)) {
        override fun getCount() = list.size
        /**
         * Each call iterates over a fresh copy of the list, so the buffer can be walked more than
         * once.
         */
        override fun iterator(): MutableIterator<DataEvent> = list.toMutableList().iterator()
    }

    private fun events(vararg items: Pair<String, DataMap>) = Events(items.map { (path, map) ->
        object : DataEvent {
            override fun getType() = DataEvent.TYPE_CHANGED
            override fun getDataItem(): DataItem = object : DataItem {
                // bytes is a var so setData can replace it; getData always returns whatever was
                // set last.
                var bytes: ByteArray? = map.toByteArray()
                override fun getUri() = Uri.parse("wear://phone$path")
                override fun getData() = bytes
                override fun setData(data: ByteArray?): DataItem = apply { bytes = data }
                override fun getAssets() = emptyMap<String, DataItemAsset>()
                override fun freeze(): DataItem = this
                override fun isDataValid() = true
            }
            override fun freeze(): DataEvent = this
            override fun isDataValid() = true
        }
    })

    @Test fun phonePushPingAndDisconnect() {
        val app = freshWatch()
        val service = Robolectric.buildService(WearDataListenerService::class.java).create().get()
        val t = System.currentTimeMillis() - 60_000L
        val map = DataMap().apply {
            putInt("sgv", 142); putString("state_type", "READING"); putLong("reading_time_ms", t)
            putString("arrow_symbol", "↗"); putInt("delta", 6); putDouble("rate_per_min", 1.2)
            // The pin sent here comes back as sensorPin in the handover broadcast checked below.
            putString("ble_pin", "1234")
            putString("history_json", """[{"timestamp":$t,"sgv":142}]""")
        }
        // This item is newer and higher but sits on another path. The state must still show 142
        // from /glucose/latest.
        val other = DataMap().apply { putInt("sgv", 300); putLong("reading_time_ms", t + 1) }
        service.onDataChanged(events("/glucose/latest" to map, "/glucose/other" to other))

        val s = WearGlucoseStore.load(app)
        assertEquals(listOf("READING", 142, t, "↗", 6, 1.2, "Phone", true),
            listOf(s.stateType, s.sgv, s.readingTimeMs, s.arrowSymbol, s.delta, s.ratePerMin, s.syncSource, s.hasCarriedOverBleSensor))
        // history_json is parsed into exactly one spark point carrying the same time and value.
        assertEquals(listOf(WearGlucoseStore.SparkPoint(t, 142)), s.history)

        service.onMessageReceived(object : MessageEvent {
            override fun getRequestId() = 0
            override fun getPath() = "/glucose/ping"
            override fun getSourceNodeId() = "phone"
            override fun getData() = ByteArray(0)
        })
        // Data classes compare by value, so this shows the ping changed no stored field.
        assertEquals(s, WearGlucoseStore.load(app))

        // Clearing earlier broadcasts lets single find only the one sent on disconnect; it fails
        // if there are none or several.
        shadowOf(app).clearBroadcastIntents()
        service.onPeerDisconnected(object : Node {
            override fun getDisplayName() = "Phone"
            override fun getId() = "phone"
            override fun isNearby() = true
        })
        val handover = shadowOf(app).broadcastIntents.single { it.action == "com.ahead.ble.action.SYNC_SENSOR_HANDOVER" }
        assertEquals("com.ahead.ble", handover.`package`)
        assertEquals("1234", handover.getStringExtra("sensorPin"))
        // Using true as the default means a missing phoneConnected extra would fail this check
        // too.
        assertFalse(handover.getBooleanExtra("phoneConnected", true))
        assertFalse(WearGlucoseStore.load(app).phoneConnected)
    }
}
