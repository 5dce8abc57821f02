package com.sollano.wear

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import cloud.CloudStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class WearCloudTest {
    private lateinit var app: Application
    private lateinit var cloud: CloudStandIn
    private var poll: ServiceController<WearCloudPollService>? = null
    /**
     * now is fixed once per test instance, and min(m) gives the time m minutes before it.
     */
    private val now = System.currentTimeMillis()
    private fun min(m: Int) = now - m * 60_000L
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private fun alert() = shadowOf(nm).getNotification(4101)

    @Before fun setUp() {
        app = freshWatch()
        app.getSharedPreferences("ahead_wear_alert_cooldown", Context.MODE_PRIVATE).edit().clear().commit()
        cloud = startCloud()
        linkToCloud(app, cloud)
    }

    @After fun tearDown() {
        poll?.destroy()
        cloud.stop()
    }

    @Test fun pollFillsStateFromCloud() {
        // 120 five minutes ago and then 110 now gives a delta of -10 and a falling arrow. Neither
        // value is alarming, so no alert is expected.
        cloud.seed(min(5) to 120, now to 110)
        poll = Robolectric.buildService(WearCloudPollService::class.java).create()
        waitUntil("cloud state") { WearGlucoseStore.load(app).sgv == 110 }
        val s = WearGlucoseStore.load(app)
        assertEquals("READING", s.stateType)
        assertEquals(now, s.readingTimeMs)
        assertEquals(-10, s.delta)
        assertEquals("↓", s.arrowSymbol)
        assertEquals(listOf(120, 110), s.history.map { it.sgv })
        assertEquals("Cloud", s.syncSource)
        assertNull(alert())
    }

    @Test fun pollPostsNoDataOnceForStaleReading() {
        // There is a single reading, 15 minutes old. With no second point there is no rate or
        // projection, and the age brings the no-data alert.
        cloud.seed(min(15) to 125)
        poll = Robolectric.buildService(WearCloudPollService::class.java).create()
        waitUntil("no-data alert") { alert() != null }
        val s = WearGlucoseStore.load(app)
        assertEquals(listOf(125, null, null), listOf(s.sgv, s.ratePerMin, s.projected30m)) // no rate: no trend
        assertEquals("⚠️ No glucose data", alert()!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Last reading 15 min ago", alert()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // After the alert is cancelled, evaluating again must not repost it: the no-data alert
        // fires only once for the same stale reading.
        nm.cancel(4101)
        WearAlertNotifier.evaluateNoData(app)
        assertNull(alert())
    }

    @Test fun syncRequestFallsBackToCloudThenThrottles() {
        cloud.seed(min(5) to 100, now to 104)
        WearGlucoseStore.requestSyncFromPhone(app, forceCloudFallback = true)
        waitUntil("forced cloud sync") { WearGlucoseStore.load(app).sgv == 104 }
        assertEquals("Cloud", WearGlucoseStore.load(app).syncSource)
        // A newer reading is seeded, but a plain request soon after the forced one is throttled.
        // After waiting 1.5 s, the reading time is still the one from the first sync.
        cloud.seed(System.currentTimeMillis() to 150)
        WearGlucoseStore.requestSyncFromPhone(app)
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(now, WearGlucoseStore.load(app).readingTimeMs)
    }
}
