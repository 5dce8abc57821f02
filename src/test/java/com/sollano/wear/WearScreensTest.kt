/*
 * Drives the watch's main screen and sign-in screen in Robolectric by finding views through their
 * visible text, clicking them and checking both the on-screen text and the shared state prefs the
 * screens write. storeReading seeds a reading before an activity is built, and textViews flattens
 * any view tree so lookups don't depend on layout. The sign-in test talks to a local CloudStandIn
 * server, which it records in a field so tearDown can stop it. Each tap idles the main looper so
 * work posted by a click has run before the next assertion reads the screen.
 */
package com.sollano.wear

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cloud.CloudStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Stores a fresh reading as the phone or cloud sync would. */
internal fun storeReading(app: Application, sgv: Int = 142, arrow: String = "↗", label: String = "IN RANGE") {
    // The rate is stored as the raw long bits of a Double because SharedPreferences has no double
    // type. The time is now, so the reading counts as fresh. commit() writes synchronously, so an
    // activity built on the next line already sees the values.
    statePrefs(app).edit().putString("state_type", "READING").putInt("sgv", sgv)
        .putString("arrow_symbol", arrow).putInt("delta", 4).putLong("rate_bits", 0.8.toRawBits())
        .putLong("reading_time_ms", System.currentTimeMillis()).putString("bucket_label", label)
        .putString("sync_source", "Cloud").commit()
}

internal fun textViews(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class WearScreensTest {
    private lateinit var app: Application
    /**
     * Stays null in tests that don't start a server, so tearDown only stops one that was actually
     * started.
     */
    private var cloud: CloudStandIn? = null

    @Before fun setUp() { app = freshWatch() }
    @After fun tearDown() { cloud?.stop() }

    private fun texts(v: View) = textViews(v).map { it.text.toString() }
    private fun tap(v: View, label: String) {
        // single() throws if no view, or more than one view, has exactly this label, so labels
        // tapped in a test must be unique on screen. idle() then runs whatever the click posted.
        textViews(v).single { it.text.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun mainScreenShowsStoredReadingAndButtonsReachStore() {
        storeReading(app)
        val root = Robolectric.buildActivity(WearMainActivity::class.java).setup().get().window.decorView
        // The trend line combines the stored arrow, the delta 4 shown as "+4" and the rate 0.8
        // shown as "+0.8/m".
        assertTrue(texts(root).containsAll(listOf("142", "↗  +4  +0.8/m", "IN RANGE")))

        // One tap moves the BLE mode from AUTO to FORCE_WATCH, both in prefs and in the status
        // text.
        tap(root, "BLE: AUTO")
        assertEquals("FORCE_WATCH", statePrefs(app).getString("watch_ble_mode", null))
        assertTrue(texts(root).any { it.contains("⚡ Wrist G7 BLE Forced Active") })
        tap(root, "Log exercise")
        assertTrue(texts(root).any { it.contains("✓ Logged Exercise") })
        // Logging exercise must leave the BLE button label at the mode chosen before.
        assertTrue("BLE: FORCE_WATCH" in texts(root))
        tap(root, "Silence 30m")
        // Silencing both sets the stored flag and swaps the button label to "Resume alerts".
        assertTrue(WearGlucoseStore.load(app).isSilenced && "Resume alerts" in texts(root))
    }

    @Test fun signInStoresTokenOrShowsServerError() {
        // The local val shadows the field, and also() copies it into the field so tearDown stops
        // the server even if an assertion below fails.
        val cloud = startCloud().also { cloud = it }
        val activity = Robolectric.buildActivity(WearSignInActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Destructuring takes the first three EditTexts in layout order. It throws if there are
        // fewer than three, and it assigns the wrong fields if their order changes.
        val (email, password, server) = textViews(root).filterIsInstance<EditText>()
        fun submit(pw: String, url: String) {
            email.setText(EMAIL); password.setText(pw); server.setText(url)
            tap(root, "Sign in")
        }

        // A wrong password gets a server-side error, and a plain http URL is rejected on the https
        // rule. waitUntil polls because the sign-in answer arrives asynchronously.
        submit("wrong", cloud.url())
        waitUntil("login error") { "Wrong email or password" in texts(root) }
        submit(PASSWORD, "http://example.com")
        waitUntil("url error") { "Server URL must use https" in texts(root) }
        // Neither failed attempt may leave a token behind.
        assertTrue(statePrefs(app).getString("auth_jwt", "").isNullOrEmpty())

        submit(PASSWORD, cloud.url())
        waitUntil("sign-in finish") { activity.isFinishing }
        val prefs = statePrefs(app)
        assertTrue(!prefs.getString("auth_jwt", "").isNullOrBlank())
        assertEquals(EMAIL, prefs.getString("auth_email", null))
        assertEquals(cloud.url(), prefs.getString("server_base_url", null))
        // authEmail is set from the sign-in alone, before any reading exists.
        assertEquals(EMAIL, WearGlucoseStore.load(app).authEmail) // signed in, no reading yet
    }
}
