package com.sollano.wear

import android.content.Intent
import android.os.Looper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WearBleTest {
    @Test fun wristBleReadingsFillStateQueueAndUpload() {
        val app = freshWatch()
        val cloud = startCloud()
        try {
            linkToCloud(app, cloud)
            val now = System.currentTimeMillis()
            fun send(mgDl: Int, t: Long, source: String = "com.ahead.ble", configOnly: Boolean = false) {
                app.sendBroadcast(Intent("com.ahead.ble.action.GLUCOSE_UPDATE")
                    .putExtra("source", source).putExtra("configOnly", configOnly)
                    .putExtra("mgDl", mgDl).putExtra("timestampMillis", t))
                // Idling the main looper delivers each broadcast before the next one is sent.
                shadowOf(Looper.getMainLooper()).idle()
            }
            send(120, now - 300_000L)
            send(110, now)
            // Each of these three must leave the state at 110: one comes from a foreign source,
            // one is config-only, and one has a value of 700.
            send(90, now + 60_000L, source = "com.other")
            send(90, now + 60_000L, configOnly = true)
            send(700, now + 60_000L)

            val s = WearGlucoseStore.load(app)
            assertEquals(listOf("READING", 110, now, -10, -2.0, "↓", 80, 50, "yellow", "Wrist BLE ⚡"),
                listOf(s.stateType, s.sgv, s.readingTimeMs, s.delta, s.ratePerMin, s.arrowSymbol, s.projected15m,
                    s.projected30m, s.alertSeverity, s.syncSource))
            val pending = JSONArray(statePrefs(app).getString("pending_watch_ble_json", "[]"))
            assertEquals(listOf(120, 110), (0 until pending.length()).map { pending.getJSONObject(it).getInt("sgv") })
            waitUntil("batch upload") { cloud.call("/api/readings/live").getJSONArray("history").length() == 2 }
            val latest = cloud.call("/api/readings/live").getJSONObject("latest")
            assertEquals(110, latest.getInt("sgv"))
            assertEquals(now, latest.getLong("timestamp"))
        } finally {
            cloud.stop()
        }
    }
}
