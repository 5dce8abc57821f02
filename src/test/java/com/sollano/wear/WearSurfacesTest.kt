/*
 * Exercises the watch surfaces that aren't activities, namely the glucose tile, the complication
 * data source and the crown-shortcut accessibility service, by calling their service methods
 * directly from Robolectric. Each test seeds state through storeReading or CrownShortcutPrefs,
 * invokes the service and inspects what it returns or what activity it starts. The tile answer is
 * a Column of Text elements whose font colors are compared with the stored reading's primary
 * color. setUp clears the shortcut prefs file so one test's enable flag can't change another's
 * result.
 */
package com.sollano.wear

import android.app.Application
import android.content.ComponentName
import android.view.accessibility.AccessibilityEvent
import androidx.wear.tiles.LayoutElementBuilders.Column
import androidx.wear.tiles.LayoutElementBuilders.Text
import androidx.wear.tiles.RequestBuilders
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.NoDataComplicationData
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceService.ComplicationRequestListener
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WearSurfacesTest {
    private lateinit var app: Application

    @Before fun setUp() {
        app = freshWatch()
        // Clears the "ahead_crown_shortcut" prefs so every test starts with no stored enable flag.
        app.getSharedPreferences("ahead_crown_shortcut", 0).edit().clear().commit()
    }

    @Test fun tileShowsValueArrowAndStatusInPrimaryColor() {
        // A low reading of 65 with a falling arrow is expected to render as "65 ↘" over "LOW".
        storeReading(app, sgv = 65, arrow = "↘", label = "LOW")
        val service = Robolectric.setupService(AheadGlucoseTileService::class.java)
        val tile = service.onTileRequest(RequestBuilders.TileRequest.Builder().build()).get()
        // The casts assume the tile root is a Column and that every child is a Text. Any other
        // element fails with a ClassCastException.
        val texts = (tile.tileTimeline!!.layout as Column).contents.map { it as Text }
        assertEquals(listOf("65 ↘", "LOW"), texts.map { it.text })
        val color = WearGlucoseStore.load(app).primaryColor()
        assertEquals(WearGlucoseStore.COLOR_LOW, color)
        // Every line of text must carry the reading's primary color, which for this LOW reading is
        // COLOR_LOW.
        texts.forEach { assertEquals(color, it.fontStyle!!.color!!.argb) }
    }

    @Test fun complicationAnswersEachTypeOrNoData() {
        val service = Robolectric.setupService(AheadComplicationService::class.java)
        // Reads the answer right after onComplicationRequest returns, so this relies on the
        // service calling the listener synchronously. Otherwise the helper returns null.
        fun request(type: ComplicationType): ComplicationData? {
            var data: ComplicationData? = null
            service.onComplicationRequest(ComplicationRequest(1, type, false),
                object : ComplicationRequestListener { override fun onComplicationData(d: ComplicationData?) { data = d } })
            return data
        }
        // With no stored reading yet, a short-text request gets NoData.
        assertTrue(request(ComplicationType.SHORT_TEXT) is NoDataComplicationData)

        storeReading(app)
        val short = request(ComplicationType.SHORT_TEXT) as ShortTextComplicationData
        // Short text joins the value and the arrow with no space: 142 and ↗ give "142↗".
        assertEquals("142↗", short.text.getTextAt(app.resources, Instant.now()).toString())
        val ranged = request(ComplicationType.RANGED_VALUE) as RangedValueComplicationData
        // The ranged value is the sgv 142 on a fixed 0 to 400 scale.
        assertEquals(listOf(142f, 0f, 400f), listOf(ranged.value, ranged.min, ranged.max))
        assertNotNull(service.getPreviewData(ComplicationType.SHORT_TEXT))
    }

    @Test fun walletWindowLaunchesTargetOnlyWhenEnabled() {
        val service = Robolectric.setupService(CrownShortcutAccessibilityService::class.java)
        val shadowApp = shadowOf(app)
        // Builds a window-state-changed event for the given package, as the service would receive
        // when that app's window comes up.
        fun open(pkg: String) = service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

        // An unrelated package starts nothing. The wallet package also starts nothing while the
        // shortcut is disabled.
        open("com.example.other")
        assertNull(shadowApp.nextStartedActivity)
        CrownShortcutPrefs.setEnabled(app, false)
        open("com.google.android.apps.walletnfcrel")
        assertNull(shadowApp.nextStartedActivity)

        CrownShortcutPrefs.setEnabled(app, true)
        open("com.google.android.apps.walletnfcrel")
        // Only once enabled does the wallet window launch the fixed target component.
        // nextStartedActivity consumes the queue, so each check sees only activities started since
        // the previous one.
        assertEquals(ComponentName("com.spotify.music", "com.spotify.wear.main.MainActivity"),
            shadowApp.nextStartedActivity?.component)
    }
}
