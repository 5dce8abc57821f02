/*
 * The launcher screen, built in code like WearSignInActivity and sharing its helpers. It shows
 * WearGlucoseStore's state, loaded on start and then following stateFlow, and each button makes
 * one store call. On start it starts the cloud poll when a credential is stored, asks for the
 * notification permission that the alerts need, and requests a sync.
 */
package com.sollano.wear

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class WearMainActivity : ComponentActivity() {

    private lateinit var valueText: TextView
    private lateinit var trendText: TextView
    private lateinit var ageText: TextView
    private lateinit var statusText: TextView
    private lateinit var accountText: TextView
    private lateinit var syncText: TextView
    private lateinit var silenceBtn: TextView
    private lateinit var bleBtn: TextView
    /**
     * This is the last state render received. The silence button reads it to choose between 0
     * minutes (resume) and 30. Until the first emission it holds a default state.
     */
    private var state = WearGlucoseStore.WristGlucoseState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        // The returned state is not used here; the screen is drawn only from the stateFlow
        // emissions collected next.
        WearGlucoseStore.load(this)
        // Collection runs in lifecycleScope, so it ends when the activity is destroyed. Each
        // emission replaces the cached state and rewrites every view.
        lifecycleScope.launch { WearGlucoseStore.stateFlow.collect { render(it) } }

        val prefs = statePrefs(this)
        // Either a device API key or a JWT counts as a stored credential. isNullOrBlank treats
        // missing, empty and whitespace-only values alike.
        if (!prefs.getString("auth_device_api_key", "").isNullOrBlank() ||
            !prefs.getString("auth_jwt", "").isNullOrBlank()
        ) {
            WearCloudPollService.start(this)
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). On older
        // versions the request is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
        // The start-up sync does not force the cloud fallback; only the Sync button does.
        WearGlucoseStore.requestSyncFromPhone(this)
    }

    private fun buildUi(): ViewGroup {
        val semiBold = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val bold = Typeface.create("sans-serif-medium", Typeface.BOLD)
        // One builder gives all the text rows the same look, centred, with the size in sp.
        fun label(size: Float, face: Typeface, color: Int) = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            typeface = face
            setTextColor(color)
            gravity = Gravity.CENTER
        }

        // The lateinit views get their values here, inside setContentView(buildUi()), which runs
        // before stateFlow is collected. Because of that order, render never touches an unassigned
        // view.
        valueText = label(34f, bold, WearGlucoseStore.COLOR_ACCENT2)
        trendText = label(13f, semiBold, WearGlucoseStore.COLOR_TEXT_PRIMARY)
        ageText = label(11f, semiBold, WearGlucoseStore.COLOR_MUTED)
        statusText = label(11f, bold, WearGlucoseStore.COLOR_TEXT_PRIMARY)
        accountText = label(10f, semiBold, WearGlucoseStore.COLOR_MUTED)
        syncText = label(10f, semiBold, WearGlucoseStore.COLOR_ACCENT2)
        silenceBtn = makeButton(bold, "Silence 30m", WearGlucoseStore.COLOR_ELEVATED) {
            // This is a toggle: it sends 0 when the cached state is already silenced, when the
            // button reads "Resume alerts", and 30 otherwise.
            WearGlucoseStore.sendSilenceToPhone(this, if (state.isSilenced) 0 else 30)
        }
        bleBtn = makeButton(bold, "BLE mode", WearGlucoseStore.COLOR_ACCENT2) {
            WearGlucoseStore.toggleWatchBleMode(this)
        }
        val signInBtn = makeButton(bold, "Sign in", WearGlucoseStore.COLOR_ACCENT) {
            startActivity(Intent(this, WearSignInActivity::class.java))
        }
        val syncBtn = makeButton(bold, "Sync", WearGlucoseStore.COLOR_NORMAL) {
            // Unlike the request made on start, this one forces the cloud fallback.
            WearGlucoseStore.requestSyncFromPhone(this, forceCloudFallback = true)
        }
        val exerciseBtn = makeButton(bold, "Log exercise", WearGlucoseStore.COLOR_NORMAL) {
            WearGlucoseStore.sendQuickLogToPhone(this, "exercise")
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(26f), dp(22f), dp(26f), dp(48f))
        }
        listOf(valueText, trendText, ageText, statusText, accountText, syncText).forEach {
            root.addView(it, lp(bottom = 2f))
        }
        listOf(signInBtn, syncBtn, silenceBtn, exerciseBtn, bleBtn).forEach {
            root.addView(it, lp(top = 6f))
        }
        return crownScrollView().apply { addView(root) }
    }

    private fun render(current: WearGlucoseStore.WristGlucoseState) {
        state = current
        valueText.text = if (current.hasReading()) current.sgv.toString() else "--"
        valueText.setTextColor(current.primaryColor())
        // listOfNotNull drops a null delta or rate, and filter drops blank strings. Missing parts
        // therefore leave no stray double-space separators.
        trendText.text = listOfNotNull(current.arrowSymbol, current.formattedDelta(), current.formattedRate())
            .filter { it.isNotBlank() }
            .joinToString("  ")
        ageText.text = current.ageLabel()
        statusText.text = current.statusLine()
        accountText.text = current.accountBadgeText()
        // The sync source and the last quick-action status go on separate lines, and either one is
        // left out when blank.
        syncText.text = listOf(current.syncSource, current.lastQuickActionStatus)
            .filter { it.isNotBlank() }
            .joinToString("\n")
        // The button's label follows the same isSilenced flag that its click handler reads.
        silenceBtn.text = if (current.isSilenced) "Resume alerts" else "Silence 30m"
        // The label shows the store's watchBleMode value as it is; the button only asks the store
        // to toggle it.
        bleBtn.text = "BLE: ${current.watchBleMode}"
    }

    companion object {
        private const val REQUEST_NOTIFICATIONS = 1
    }
}

/**
 * A reading needs both a state type other than NO_DATA and a positive sgv. A READING state with
 * sgv 0 therefore still shows "--" here, on the tile and on the complication.
 */
internal fun WearGlucoseStore.WristGlucoseState.hasReading(): Boolean = stateType != "NO_DATA" && sgv > 0

/** The status line shown on the main screen and the tile. */
internal fun WearGlucoseStore.WristGlucoseState.statusLine(nowMs: Long = System.currentTimeMillis()): String =
    WearMath.formatStatusForRoundBezel(
        WearMath.statusText(
            isSilenced,
            silenceRemainingMin,
            hasReading(),
            isStaleNow(nowMs),
            ageMinutes(nowMs),
            bucketLabel
        )
    )
