/*
 * Robolectric tests of the watch's alert notifications. Each test builds a red or yellow state,
 * runs WearAlertNotifier.evaluateAndNotify and reads back the notification posted under 4101. The
 * first test checks titles, forecast text, channels and action intents, and that repeating an
 * alert at once posts nothing. The second fires the alert's actions through
 * WearAlertActionReceiver and checks that they cancel the notification and write silence and log
 * status into the store.
 */
package com.sollano.wear

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.sollano.wear.WearAlertActionReceiver.Companion.ACTION_LOG_TREATED
import com.sollano.wear.WearAlertActionReceiver.Companion.ACTION_SILENCE_30M
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WearAlertsTest {
    private lateinit var app: Application
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private fun alert() = shadowOf(nm).getNotification(4101)
    private val now = System.currentTimeMillis()
    /**
     * red is 55 falling 2 mg/dL per minute with red severity. yellow copies it as a rising 200
     * with yellow severity and keeps the same reading time.
     */
    private val red = WearGlucoseStore.WristGlucoseState(
        stateType = "READING", sgv = 55, arrowName = "SINGLE_DOWN", arrowSymbol = "↓", delta = -10,
        ratePerMin = -2.0, readingTimeMs = now, projected15m = 39, projected30m = 39, alertSeverity = "red")
    private val yellow = red.copy(sgv = 200, arrowName = "FORTY_FIVE_UP", arrowSymbol = "↗", delta = 5,
        ratePerMin = 1.0, projected15m = 215, projected30m = 225, alertSeverity = "yellow")

    @Before fun setUp() {
        app = freshWatch()
        // This empties the cooldown file, so a previous test's alert time can't suppress this
        // test's first alert.
        app.getSharedPreferences("ahead_wear_alert_cooldown", Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun postOrNull(state: WearGlucoseStore.WristGlucoseState): Notification? {
        // Cancelling first means a non-null result was posted by this evaluation and not left over
        // from an earlier one.
        nm.cancelAll()
        WearAlertNotifier.evaluateAndNotify(app, state)
        return alert()
    }

    /**
     * The result pairs an action's title with the intent action and event_kind extra that the
     * button would send.
     */
    private fun Notification.action(i: Int) = actions[i].title.toString() to
        shadowOf(actions[i].actionIntent).savedIntent.run { action to getStringExtra("event_kind") }

    @Test fun alertsShowTrendForecastActionsAndHonourCooldown() {
        val y = postOrNull(yellow)!!
        assertEquals("⚠️ Rising BG: 200 ↗ (+1.0/m)", y.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("15m → 215  •  30m → 225 mg/dL", y.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("ahead_watch_yellow_alerts", y.channelId)
        assertEquals("🔕 Silence 30m" to (ACTION_SILENCE_30M to null), y.action(0))
        assertEquals("💉 Logged Dose" to (ACTION_LOG_TREATED to "bolus"), y.action(1))
        // The same yellow state evaluated again straight away posts nothing, held back by the
        // cooldown.
        assertNull(postOrNull(yellow))

        // Red still posts right after yellow. Its second action logs a low fix instead of a bolus.
        val r = postOrNull(red)!!
        assertEquals("🚨 Urgent Low: 55 ↓ (-2.0/m)", r.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("15m → 39  •  30m → 39 mg/dL", r.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("ahead_watch_red_alerts", r.channelId)
        assertEquals("🍬 Treated Low" to (ACTION_LOG_TREATED to "low_fix"), r.action(1))
        assertNull(postOrNull(red))
    }

    @Test fun alertActionsCancelSilenceAndLog() {
        statePrefs(app).edit().putString("state_type", "READING").putInt("sgv", 55).commit()
        WearAlertNotifier.evaluateAndNotify(app, red)
        WearAlertActionReceiver().onReceive(app, Intent(ACTION_SILENCE_30M))
        assertNull(alert())
        val s = WearGlucoseStore.load(app)
        assertTrue(s.isSilenced)
        assertEquals(30, s.silenceRemainingMin)

        // Silence and cooldown are undone so that red can post again and the log action has a
        // notification to cancel.
        statePrefs(app).edit().putBoolean("is_silenced", false).putLong("local_silence_until_ms", 0L).commit()
        app.getSharedPreferences("ahead_wear_alert_cooldown", Context.MODE_PRIVATE).edit().clear().commit()
        WearAlertNotifier.evaluateAndNotify(app, red)
        WearAlertActionReceiver().onReceive(app, Intent(ACTION_LOG_TREATED).putExtra("event_kind", "low_fix"))
        assertNull(alert())
        val t = WearGlucoseStore.load(app)
        // Logging a treated low also leaves alerts silenced for 30 minutes.
        assertEquals("✓ Logged 15g Low Fix", t.lastQuickActionStatus)
        assertTrue(t.isSilenced)
        assertEquals(30, t.silenceRemainingMin)
    }
}
