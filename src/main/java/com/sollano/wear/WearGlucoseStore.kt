/*
 * Keeps the watch's current glucose snapshot in preferences and mirrors it into a StateFlow for
 * the UI. Readings arrive by three paths: phone data-map pushes, a direct cloud fetch, and
 * readings taken over BLE on the watch itself. Each path writes preferences first, then calls load
 * to rebuild the state and publish it, then clears or evaluates alerts and asks tiles and
 * complications to redraw. Because load reads only what has already been written, every writer
 * must apply its edit before calling load. User actions such as silence, quick logs and the BLE
 * mode toggle update state right away and hand the phone messaging to coroutines. Watch BLE
 * readings wait in a pending queue in preferences until a flush delivers them.
 */
package com.sollano.wear

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.wear.tiles.TileService
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.Wearable
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject
import org.sollano.ratemath.Freshness

/**
 * A singleton, so the published state, the IO scope and the sync throttle timestamp are shared by
 * every caller in the process.
 */
object WearGlucoseStore {
    private const val TAG = "WearGlucoseStore"
    private const val DEFAULT_SERVER_URL = ""

    /**
     * Data-layer paths shared with the phone side; of these, this object itself sends only
     * PATH_WATCH_BLE_READINGS, from flushPendingWatchBleReadings.
     */
    const val PATH_GLUCOSE_LATEST = "/glucose/latest"
    const val PATH_ACTION_SILENCE = "/glucose/action_silence"
    const val PATH_ACTION_LOG_EVENT = "/glucose/action_log_event"
    const val PATH_WATCH_BLE_READINGS = "/glucose/watch_ble_readings"
    const val PATH_GLUCOSE_PING = "/glucose/ping"
    const val PATH_REQUEST_SYNC = "/glucose/request_sync"

    /**
     * ARGB colours are written as Long hex literals and narrowed with toInt, so that a full alpha
     * byte fits Android's signed Int colour format.
     */
    const val COLOR_BG = 0xFF0D0618.toInt()
    const val COLOR_SURFACE = 0xFF160D27.toInt()
    const val COLOR_BORDER = 0xFF2A1A4A.toInt()
    const val COLOR_TEXT_PRIMARY = 0xFFE2D9F3.toInt()
    const val COLOR_MUTED = 0xFF7C6FA0.toInt()
    const val COLOR_NORMAL = 0xFF3DDC97.toInt()
    const val COLOR_ELEVATED = 0xFFF4B740.toInt()
    const val COLOR_HIGH = 0xFFE8552C.toInt()
    const val COLOR_CRITICAL_HIGH = 0xFF8C1032.toInt()
    const val COLOR_LOW = 0xFFE0A030.toInt()
    const val COLOR_SEVERE_LOW = 0xFFB0179E.toInt()
    const val COLOR_ACCENT = 0xFF8B5CF6.toInt()
    const val COLOR_ACCENT2 = 0xFFA78BFA.toInt()
    const val COLOR_ON_FILL = 0xFFFFF2F5.toInt()

    /**
     * One sparkline point with an epoch-millisecond time; when stored as history JSON it is
     * written under the key "timestamp".
     */
    data class SparkPoint(val timeMs: Long, val sgv: Int)

    /**
     * Immutable snapshot that load builds from preferences; the defaults stand for the NO_DATA
     * case, sgv -1 means no reading and a null number means that field is absent.
     */
    data class WristGlucoseState(
        val stateType: String = "NO_DATA",
        val sgv: Int = -1,
        val arrowName: String = "FLAT",
        val arrowSymbol: String = "",
        val delta: Int? = null,
        val ratePerMin: Double? = null,
        val readingTimeMs: Long = 0L,
        val projected15m: Int? = null,
        val projected30m: Int? = null,
        val alertSeverity: String = "none",
        val bucketName: String = "IN_RANGE",
        val bucketLabel: String = "NO DATA",
        val trendPhase: String = "",
        val history: List<SparkPoint> = emptyList(),
        val pushedAtMs: Long = 0L,
        val authEmail: String = "",
        val authDisplayName: String = "",
        val hasCarriedOverAuth: Boolean = false,
        val isSilenced: Boolean = false,
        val silenceRemainingMin: Int = 0,
        val syncSource: String = "Phone", // "Phone", "Cloud" or "Wrist BLE ⚡"
        val lastQuickActionStatus: String = "", // e.g. "✓ Logged Exercise"
        val hasCarriedOverBleSensor: Boolean = false,
        val bleSensorAddress: String = "",
        val watchBleMode: String = "AUTO",
        val phoneConnected: Boolean = true
    ) {
        // Returns -1 when no reading time is known; a reading time in the future clamps to 0, and
        // the rest is floor division, e.g. 150_000 ms gives 2.
        fun ageMinutes(nowMs: Long = System.currentTimeMillis()): Long {
            if (readingTimeMs <= 0L) return -1L
            val deltaMs = (nowMs - readingTimeMs).coerceAtLeast(0L)
            return deltaMs / 60_000L
        }

        // NO_DATA or a missing sgv never counts as stale, so primaryColor shows the no-data accent
        // rather than the muted stale colour; an explicit STALE type wins over age.
        fun isStaleNow(nowMs: Long = System.currentTimeMillis()): Boolean {
            if (stateType == "NO_DATA" || sgv <= 0) return false
            if (stateType == "STALE") return true
            return ageMinutes(nowMs) >= Freshness.STALE_WATCH_MINUTES
        }

        // The -1 sentinel from ageMinutes maps to the waiting text; any positive age comes back as
        // a bare number, e.g. 7 minutes gives "7".
        fun ageLabel(nowMs: Long = System.currentTimeMillis()): String {
            val mins = ageMinutes(nowMs)
            return when {
                mins < 0L -> "Waiting for phone"
                mins == 0L -> "Just now"
                else -> mins.toString()
            }
        }

        // Zero gets a plus sign too: 0 gives "+0" and -4 gives "-4".
        fun formattedDelta(): String? {
            val value = delta ?: return null
            return if (value >= 0) "+$value" else value.toString()
        }

        // Locale.US keeps a dot as the decimal mark; 1.26 gives "+1.3/m", and -0.04 gets no added
        // sign but rounds to "-0.0/m".
        fun formattedRate(): String? {
            val rate = ratePerMin ?: return null
            if (rate.isNaN()) return null
            val sign = if (rate >= 0) "+" else ""
            return String.format(Locale.US, "%s%.1f/m", sign, rate)
        }

        // Bands: 60 and below severe low, 61–69 low, 70–179 normal, 180–299 elevated, 300–400
        // high, above 400 critical. These match the bands in bucketForSgv.
        fun accentColorForValue(value: Int = sgv): Int {
            if (value <= 0) return COLOR_MUTED
            return when {
                value <= 60 -> COLOR_SEVERE_LOW
                value < 70 -> COLOR_LOW
                value < 180 -> COLOR_NORMAL
                value < 300 -> COLOR_ELEVATED
                value <= 400 -> COLOR_HIGH
                else -> COLOR_CRITICAL_HIGH
            }
        }

        // Checks run in this order: no data, then stale, then values of 60 or less, then severity,
        // then the value band. For example, sgv 150 with severity "red" shows COLOR_HIGH even
        // though 150 is in the normal band.
        fun primaryColor(nowMs: Long = System.currentTimeMillis()): Int {
            if (stateType == "NO_DATA" || sgv <= 0) return COLOR_ACCENT2
            if (isStaleNow(nowMs)) return COLOR_MUTED

            return when {
                sgv <= 60 -> COLOR_SEVERE_LOW
                alertSeverity == "red" -> COLOR_HIGH
                alertSeverity == "yellow" -> COLOR_ELEVATED
                else -> accentColorForValue(sgv)
            }
        }

        // Shows name and email only when both are set and differ; an account carried over with a
        // key or token but no email still counts as connected.
        fun accountBadgeText(): String {
            return when {
                authDisplayName.isNotBlank() && authEmail.isNotBlank() && authDisplayName != authEmail ->
                    "$authDisplayName ($authEmail)"
                authEmail.isNotBlank() -> authEmail
                hasCarriedOverAuth -> "Connected to Ahead Account"
                else -> "Waiting for phone login carry-over"
            }
        }
    }

    /**
     * The only place state is published; load overwrites it on every call that finds stored data.
     */
    private val _stateFlow = MutableStateFlow(WristGlucoseState())
    val stateFlow: StateFlow<WristGlucoseState> = _stateFlow.asStateFlow()
    /**
     * SupervisorJob keeps one failed launch from cancelling the other launches; the IO dispatcher
     * carries the data-layer and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * If none of the three keys has ever been written, this returns a default state and leaves the
     * flow as it is.
     */
    fun load(context: Context): WristGlucoseState {
        val prefs = statePrefs(context)
        if (!prefs.contains("state_type") && !prefs.contains("auth_device_api_key") && !prefs.contains("auth_jwt")) {
            return WristGlucoseState()
        }

        // A corrupt history string yields the points parsed before the failure, not an exception.
        val historyJson = prefs.getString("history_json", "[]") ?: "[]"
        val historyList = parseHistoryJson(historyJson)

        // A local silence set on the watch takes precedence over the phone's reported silence.
        val localSilenceUntilMs = prefs.getLong("local_silence_until_ms", 0L)
        val phoneSilenced = prefs.getBoolean("is_silenced", false)
        val now = System.currentTimeMillis()
        val localSilenceActive = localSilenceUntilMs > now
        val effectiveSilenceMin = when {
            // Rounds the remaining silence up to whole minutes: 61 s left gives (61_000 + 59_999)
            // / 60_000 = 2.
            localSilenceActive -> ((localSilenceUntilMs - now + 59_999L) / 60_000L).toInt()
            phoneSilenced -> prefs.getInt("silence_remaining_min", 0)
            else -> 0
        }

        val localState = WristGlucoseState(
            stateType = prefs.getString("state_type", "NO_DATA") ?: "NO_DATA",
            sgv = prefs.getInt("sgv", -1),
            arrowName = prefs.getString("arrow_name", "FLAT") ?: "FLAT",
            arrowSymbol = prefs.getString("arrow_symbol", "") ?: "",
            delta = prefs.getInt("delta", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            ratePerMin = prefs.getLong("rate_bits", Double.NaN.toRawBits()).let { Double.fromBits(it) }.takeIf { !it.isNaN() },
            readingTimeMs = prefs.getLong("reading_time_ms", 0L),
            projected15m = prefs.getInt("projected_15m", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            projected30m = prefs.getInt("projected_30m", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            alertSeverity = prefs.getString("alert_severity", "none") ?: "none",
            bucketName = prefs.getString("bucket_name", "IN_RANGE") ?: "IN_RANGE",
            bucketLabel = prefs.getString("bucket_label", "NO DATA") ?: "NO DATA",
            trendPhase = prefs.getString("trend_phase", "") ?: "",
            history = historyList,
            pushedAtMs = prefs.getLong("pushed_at_ms", 0L),
            authEmail = prefs.getString("auth_email", "") ?: "",
            authDisplayName = prefs.getString("auth_display_name", "") ?: "",
            hasCarriedOverAuth = (prefs.getString("auth_device_api_key", "") ?: "").isNotBlank() || (prefs.getString("auth_jwt", "") ?: "").isNotBlank() || (prefs.getString("auth_email", "") ?: "").isNotBlank(),
            isSilenced = phoneSilenced || localSilenceActive,
            silenceRemainingMin = effectiveSilenceMin,
            syncSource = prefs.getString("sync_source", "Phone") ?: "Phone",
            lastQuickActionStatus = _stateFlow.value.lastQuickActionStatus,
            hasCarriedOverBleSensor = (prefs.getString("ble_pin", "") ?: "").length == 4,
            bleSensorAddress = prefs.getString("ble_address", "") ?: "",
            watchBleMode = prefs.getString("watch_ble_mode", "AUTO") ?: "AUTO",
            phoneConnected = prefs.getBoolean("phone_connected", true)
        )
        // Publishes before returning, so the flow and the return value are always the same object.
        _stateFlow.value = localState
        return localState
    }

    /**
     * Errors are swallowed by runCatching; if the third item lacks "sgv", the first two points are
     * still returned.
     */
    private fun parseHistoryJson(historyJson: String): List<SparkPoint> {
        val history = mutableListOf<SparkPoint>()
        runCatching {
            val array = JSONArray(historyJson)
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                history.add(SparkPoint(item.getLong("timestamp"), item.getInt("sgv")))
            }
        }
        return history
    }

    /**
     * Merges a phone push into preferences. The state is loaded first, so the later change check
     * has a baseline and the wrist-reading guard can see the last source.
     */
    fun updateFromDataMap(context: Context, map: DataMap) {
        val appContext = context.applicationContext
        val previous = load(appContext)
        val prefs = statePrefs(appContext)
        val historyJson = map.getString("history_json", "[]") ?: "[]"

        // Extract numeric fields
        val rawDelta = map.getInt("delta", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
        val rawRate = map.getDouble("rate_per_min", Double.NaN).takeIf { !it.isNaN() }
        val rawProj15 = map.getInt("projected_15m", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
        val rawProj30 = map.getInt("projected_30m", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }

        val incomingEmail = map.getString("auth_email", "") ?: ""
        val incomingDisplay = map.getString("auth_display_name", "") ?: ""
        val incomingApiKey = map.getString("auth_device_api_key", "") ?: ""
        val incomingJwt = map.getString("auth_jwt", "") ?: ""
        val incomingServerBaseUrl = map.getString("server_base_url", "") ?: ""

        // A blank incoming credential keeps the stored one, so a push without auth fields does not
        // sign the watch out.
        val effectiveEmail = incomingEmail.ifBlank { prefs.getString("auth_email", "") ?: "" }
        val effectiveDisplay = incomingDisplay.ifBlank { prefs.getString("auth_display_name", "") ?: "" }
        val effectiveApiKey = incomingApiKey.ifBlank { prefs.getString("auth_device_api_key", "") ?: "" }
        val effectiveJwt = incomingJwt.ifBlank { prefs.getString("auth_jwt", "") ?: "" }
        val effectiveServerUrl = incomingServerBaseUrl.ifBlank { prefs.getString("server_base_url", "") ?: "" }

        val incomingBlePin = map.getString("ble_pin", "") ?: ""
        val incomingBleSerial = map.getString("ble_serial", "") ?: ""
        val incomingBleAddress = map.getString("ble_address", "") ?: ""
        val incomingBleSessionKey = map.getString("ble_session_key_hex", "") ?: ""
        val incomingBleSensorStartSec = map.getLong("ble_sensor_start_sec", 0L)
        val incomingBleLastReadingSec = map.getLong("ble_last_reading_sec", 0L)
        val incomingBleLastMeasuredMs = map.getLong("ble_last_measured_ms", 0L)

        // The PIN is accepted only at length 4 and the session key only at length 32, and the
        // start time only when positive; otherwise the stored values stay.
        val effectiveBlePin = if (incomingBlePin.length == 4) incomingBlePin else prefs.getString("ble_pin", "") ?: ""
        val effectiveBleSerial = incomingBleSerial.ifBlank { prefs.getString("ble_serial", "") ?: "" }
        val effectiveBleAddress = incomingBleAddress.ifBlank { prefs.getString("ble_address", "") ?: "" }
        val effectiveBleSessionKey = if (incomingBleSessionKey.length == 32) incomingBleSessionKey else prefs.getString("ble_session_key_hex", "") ?: ""
        val effectiveBleSensorStartSec = if (incomingBleSensorStartSec > 0L) incomingBleSensorStartSec else prefs.getLong("ble_sensor_start_sec", 0L)
        // Last-reading and last-measured times only move forward through maxOf; the measured time
        // also takes the phone's reading time into account.
        val effectiveBleLastReadingSec = maxOf(incomingBleLastReadingSec, prefs.getLong("ble_last_reading_sec", 0L))
        val effectiveBleLastMeasuredMs = maxOf(incomingBleLastMeasuredMs, maxOf(map.getLong("reading_time_ms", 0L), prefs.getLong("ble_last_measured_ms", 0L)))

        val incomingReadingTime = map.getLong("reading_time_ms", 0L)
        // Guards a newer wrist reading from an older phone value: a wrist reading at 10:05 with
        // sgv > 0 and a phone reading at 10:03 keeps the wrist fields.
        val keepLocalReading = previous.syncSource.startsWith("Wrist BLE") && previous.readingTimeMs > incomingReadingTime && previous.sgv > 0

        // Auth, silence, BLE handover fields, phone_connected=true and the phone's reading time
        // are written on every push, even when the glucose fields are kept.
        val editor = prefs.edit()
            .putString("auth_email", effectiveEmail)
            .putString("auth_display_name", effectiveDisplay)
            .putString("auth_device_api_key", effectiveApiKey)
            .putString("auth_jwt", effectiveJwt)
            .putString("server_base_url", effectiveServerUrl)
            .putBoolean("is_silenced", map.getBoolean("is_silenced", false))
            .putInt("silence_remaining_min", map.getInt("silence_remaining_min", 0))
            .putString("ble_pin", effectiveBlePin)
            .putString("ble_serial", effectiveBleSerial)
            .putString("ble_address", effectiveBleAddress)
            .putString("ble_session_key_hex", effectiveBleSessionKey)
            .putLong("ble_sensor_start_sec", effectiveBleSensorStartSec)
            .putLong("ble_last_reading_sec", effectiveBleLastReadingSec)
            .putLong("ble_last_measured_ms", effectiveBleLastMeasuredMs)
            .putBoolean("phone_connected", true)
            .putLong("last_phone_reading_ms", incomingReadingTime)

        // The glucose fields are replaced as a whole set; absent numbers become sentinels,
        // pushed_at_ms falls back to now, and the source goes back to Phone.
        if (!keepLocalReading) {
            editor
                .putString("state_type", map.getString("state_type", "NO_DATA") ?: "NO_DATA")
                .putInt("sgv", map.getInt("sgv", -1))
                .putString("arrow_name", map.getString("arrow_name", "FLAT") ?: "FLAT")
                .putString("arrow_symbol", map.getString("arrow_symbol", "") ?: "")
                .putInt("delta", rawDelta ?: Int.MIN_VALUE)
                .putLong("rate_bits", (rawRate ?: Double.NaN).toRawBits())
                .putLong("reading_time_ms", incomingReadingTime)
                .putInt("projected_15m", rawProj15 ?: Int.MIN_VALUE)
                .putInt("projected_30m", rawProj30 ?: Int.MIN_VALUE)
                .putString("alert_severity", map.getString("alert_severity", "none") ?: "none")
                .putString("bucket_name", map.getString("bucket_name", "IN_RANGE") ?: "IN_RANGE")
                .putString("bucket_label", map.getString("bucket_label", "NO DATA") ?: "NO DATA")
                .putString("trend_phase", map.getString("trend_phase", "") ?: "")
                .putString("history_json", historyJson)
                .putLong("pushed_at_ms", map.getLong("pushed_at_ms", System.currentTimeMillis()))
                .putString("sync_source", "Phone")
        }

        // When the phone says alerts are not silenced, the watch's local silence expiry is also
        // cleared, so load stops treating it as active.
        val incomingIsSilenced = map.getBoolean("is_silenced", false)
        if (!incomingIsSilenced) {
            editor.putLong("local_silence_until_ms", 0L)
        }

        // apply updates the in-memory preferences at once and writes to disk later, so the load
        // calls below already see these values.
        editor.apply()

        // Runs after the edit so the broadcast carries the merged BLE fields.
        syncHandoverToWatchBleApp(appContext)

        // Reloaded after the edit so alerts and the change check use the merged state, including a
        // kept wrist reading.
        val loaded = load(appContext)
        handleIncomingAlerts(appContext, loaded)
        // A first push, where pushedAtMs is 0, always refreshes. A change in only delta, rate or
        // history does not trigger a redraw.
        val contentChanged = previous.pushedAtMs == 0L ||
            previous.sgv != loaded.sgv ||
            previous.readingTimeMs != loaded.readingTimeMs ||
            previous.stateType != loaded.stateType ||
            previous.arrowSymbol != loaded.arrowSymbol ||
            previous.projected15m != loaded.projected15m ||
            previous.projected30m != loaded.projected30m ||
            previous.alertSeverity != loaded.alertSeverity ||
            previous.isSilenced != loaded.isSilenced
        if (contentChanged) {
            refreshWatchSurfaces(appContext)
        }
    }

    // Phone-sourced states clear Wear notifications; other sources are evaluated locally.
    private fun handleIncomingAlerts(appContext: Context, updated: WristGlucoseState) {
        if (updated.syncSource == "Phone") {
            WearAlertNotifier.cancelAll(appContext)
            return
        }
        WearAlertNotifier.evaluateAndNotify(appContext, updated)
    }

    /**
     * Each request sits in its own runCatching, so a tile failure still lets the complication
     * request run; failures are only logged at debug level.
     */
    fun refreshWatchSurfaces(context: Context) {
        val appContext = context.applicationContext
        runCatching {
            TileService.getUpdater(appContext).requestUpdate(AheadGlucoseTileService::class.java)
        }.onFailure {
            Log.d(TAG, "Tile update request skipped: ${it.message}")
        }

        runCatching {
            val componentName = ComponentName(appContext, AheadComplicationService::class.java)
            ComplicationDataSourceUpdateRequester.create(appContext, componentName).requestUpdateAll()
        }.onFailure {
            Log.d(TAG, "Complication update request skipped: ${it.message}")
        }
    }

    /**
     * Volatile so a timestamp written on one thread is seen by callers on other threads.
     */
    @Volatile
    private var lastSyncRequestAtMs: Long = 0

    /**
     * Throttles to one request per 12 s: a call 5 s after the last one is dropped. A forced call
     * always runs and restarts the window.
     */
    fun requestSyncFromPhone(context: Context, forceCloudFallback: Boolean = false) {
        val appContext = context.applicationContext
        val now = System.currentTimeMillis()
        if (!forceCloudFallback && now - lastSyncRequestAtMs < 12_000L) {
            return
        }
        lastSyncRequestAtMs = now

        scope.launch {
            // The top-level form pulls the phone's data item, hands over, flushes and falls back to the cloud.
            com.sollano.wear.requestSyncFromPhone(appContext, forceCloudFallback)
        }
    }

    /** The server URL stored at sign-in or carried over from the phone, else the default. */
    fun savedServerUrl(context: Context): String =
        statePrefs(context).getString("server_base_url", "").orEmpty().ifBlank { DEFAULT_SERVER_URL }

    /**
     * Signs in on the watch itself: POST {serverUrl}/api/auth/login. On success the token and
     * account are stored, the cloud poll starts and one fetch runs; a failure carries the text
     * the sign-in screen shows.
     */
    fun signInStandalone(context: Context, email: String, password: String, serverUrl: String): Result<Unit> = runCatching {
        val appContext = context.applicationContext
        // require and error throw inside runCatching, so their messages come back as the Result
        // failure text.
        require(email.isNotBlank() && password.isNotBlank()) { "Enter your email and password" }
        require(WearMath.isAllowedServerUrl(serverUrl)) { "Server URL must use https" }
        val baseUrl = serverUrl.trim().trimEnd('/')

        val conn = (URL("$baseUrl/api/auth/login").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        val body = JSONObject().put("email", email.trim()).put("password", password).toString()
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // The error stream can be null, which gives an empty response text.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val responseText = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        // A body that cannot be parsed becomes an empty object, so the message falls back to the
        // one with the HTTP status code.
        val json = runCatching { JSONObject(responseText) }.getOrDefault(JSONObject())
        if (code !in 200..299) error(json.optString("error").ifBlank { "Sign-in failed (HTTP $code)" })

        // getString("token") throws when the token is missing, so a 2xx reply without a token
        // still fails; an empty email from the server falls back to the typed one.
        val user = json.optJSONObject("user")
        statePrefs(appContext).edit()
            .putString("auth_jwt", json.getString("token"))
            .putString("auth_email", user?.optString("email").orEmpty().ifBlank { email.trim() })
            .putString("auth_display_name", user?.optString("displayName").orEmpty())
            .putString("server_base_url", baseUrl)
            .apply()
        // The login request and the fetch below run on the calling thread, so this must not be
        // called from the main thread.
        WearCloudPollService.start(appContext)
        fetchDirectFromCloudIfNeeded(appContext)
    }

    /**
     * Pulls the latest cloud reading into preferences. It needs a stored API key or JWT, and it
     * sends both headers when both are present.
     */
    fun fetchDirectFromCloudIfNeeded(context: Context) {
        val appContext = context.applicationContext
        val prefs = statePrefs(appContext)
        val apiKey = prefs.getString("auth_device_api_key", "") ?: ""
        val jwt = prefs.getString("auth_jwt", "") ?: ""
        val baseUrl = (prefs.getString("server_base_url", "") ?: "").trimEnd('/')
        if (apiKey.isBlank() && jwt.isBlank()) return

        try {
            val url = URL("$baseUrl/api/readings/live")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                if (apiKey.isNotBlank()) {
                    setRequestProperty("X-Ahead-Api-Key", apiKey)
                }
                if (jwt.isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer $jwt")
                }
            }

            val responseCode = connection.responseCode
            // A non-2xx response ends quietly and leaves the stored state untouched.
            if (responseCode !in 200..299) {
                connection.disconnect()
                return
            }

            val responseText = connection.inputStream.bufferedReader().use { reader -> reader.readText() }
            connection.disconnect()

            val json = JSONObject(responseText)
            // Missing or invalid latest data ends here. A cloud reading older than the stored one
            // is ignored, so it never overwrites a newer phone or wrist value; an equal timestamp
            // passes.
            val latest = json.optJSONObject("latest") ?: return
            val sgv = latest.optInt("sgv", -1)
            val timestamp = latest.optLong("timestamp", 0L)
            if (sgv <= 0 || timestamp <= 0L) return

            val effectiveCurrent = load(appContext)
            if (timestamp < effectiveCurrent.readingTimeMs) return

            // org.json's optDouble returns NaN for a missing key, so a missing rate becomes null.
            val rate = latest.optDouble("rate").takeIf { !it.isNaN() }
            val severity = latest.optString("severity", "none").ifBlank { "none" }
            // The 15-minute projection prefers the server's value and then a projection from the
            // rate; the 30-minute one comes only from the rate, and without a rate both are
            // sentinels.
            val projected15 = if (latest.has("projected") && !latest.isNull("projected")) {
                latest.optInt("projected")
            } else if (rate != null) {
                WearMath.projectMgdl(sgv, rate, WearMath.NEAR_PROJECTION_MINUTES)
            } else {
                Int.MIN_VALUE
            }
            val projected30 = if (rate != null) {
                WearMath.projectMgdl(sgv, rate, WearMath.FAR_PROJECTION_MINUTES)
            } else {
                Int.MIN_VALUE
            }

            val historyArray = json.optJSONArray("history") ?: JSONArray()
            val compact = JSONArray()
            var oldestSgv: Int? = null
            // Only the last 20 history entries are read, and entries with a non-positive time or
            // sgv are skipped.
            val start = (historyArray.length() - 20).coerceAtLeast(0)
            for (index in start until historyArray.length()) {
                val item = historyArray.optJSONObject(index) ?: continue
                val t = item.optLong("timestamp", 0L)
                val s = item.optInt("sgv", 0)
                if (t <= 0L || s <= 0) continue
                // Ends up as the last entry in array order that is older than the latest reading:
                // with 10:00=120, 10:05=128 and latest 10:10=131, delta is 131 - 128 = 3.
                if (t < timestamp) oldestSgv = s
                compact.put(JSONObject().put("timestamp", t).put("sgv", s))
            }

            val delta = oldestSgv?.let { sgv - it } ?: Int.MIN_VALUE
            val (arrowName, arrowSymbol) = WearMath.arrowForRate(rate)
            val (bucketName, bucketLabel) = bucketForSgv(sgv)

            // A reading at or past the stale threshold is stored as STALE, with severity "stale"
            // and a label such as "STALE • 12".
            val ageMin = ((System.currentTimeMillis() - timestamp).coerceAtLeast(0L)) / 60_000L
            val stateType = if (ageMin >= Freshness.STALE_WATCH_MINUTES) "STALE" else "READING"

            val user = json.optJSONObject("user")
            val cloudEmail = user?.optString("email", "") ?: ""
            val cloudDisplayName = user?.optString("displayName", "") ?: ""

            prefs.edit()
                .putString("state_type", stateType)
                .putInt("sgv", sgv)
                .putString("arrow_name", arrowName)
                .putString("arrow_symbol", arrowSymbol)
                .putInt("delta", delta)
                .putLong("rate_bits", (rate ?: Double.NaN).toRawBits())
                .putLong("reading_time_ms", timestamp)
                .putInt("projected_15m", projected15)
                .putInt("projected_30m", projected30)
                .putString("alert_severity", if (stateType == "STALE") "stale" else severity)
                .putString("bucket_name", bucketName)
                .putString("bucket_label", if (stateType == "STALE") "STALE • $ageMin" else bucketLabel)
                .putString("history_json", compact.toString())
                .putLong("pushed_at_ms", System.currentTimeMillis())
                .putString("sync_source", "Cloud")
                .apply {
                    if (cloudEmail.isNotBlank()) putString("auth_email", cloudEmail)
                    if (cloudDisplayName.isNotBlank()) putString("auth_display_name", cloudDisplayName)
                }
                .apply()

            // Unlike updateFromDataMap, this always redraws the surfaces after a successful fetch.
            val loaded = load(appContext)
            handleIncomingAlerts(appContext, loaded)
            refreshWatchSurfaces(appContext)
            Log.i(TAG, "Updated Pixel Watch directly from Ahead Cloud: sgv=$sgv ($arrowSymbol)")
        } catch (e: Throwable) {
            Log.d(TAG, "Direct cloud fallback on watch skipped: ${e.message}")
        }
    }

    /**
     * Applies the silence on the watch before the phone confirms it; 30 minutes sets the local
     * expiry to now + 1_800_000 ms, which load turns back into remaining minutes.
     */
    fun sendSilenceToPhone(context: Context, minutes: Int) {
        val appContext = context.applicationContext
        val prefs = statePrefs(appContext)
        // Optimistic local update
        val now = System.currentTimeMillis()
        if (minutes > 0) {
            prefs.edit()
                .putBoolean("is_silenced", true)
                .putInt("silence_remaining_min", minutes)
                .putLong("local_silence_until_ms", now + minutes * 60_000L)
                .apply()
            WearAlertNotifier.cancelAll(appContext)
        } else {
            prefs.edit()
                .putBoolean("is_silenced", false)
                .putInt("silence_remaining_min", 0)
                .putLong("local_silence_until_ms", 0L)
                .apply()
        }

        val statusMsg = if (minutes > 0) "🔕 Silenced for $minutes" else "🔔 Alerts Resumed"
        // The status is added after load because it is not persisted.
        _stateFlow.value = load(appContext).copy(lastQuickActionStatus = statusMsg)
        refreshWatchSurfaces(appContext)

        // Sending to the phone happens in the background; the local change stays whatever the
        // result.
        scope.launch {
            com.sollano.wear.sendSilenceToPhone(appContext, minutes)
        }
    }

    /**
     * An unknown action kind still gets the generic label and is still forwarded to the phone.
     */
    fun sendQuickLogToPhone(context: Context, actionKind: String) {
        val appContext = context.applicationContext
        val statusLabel = when (actionKind) {
            "bolus" -> "✓ Logged Insulin Dose"
            "low_fix" -> "✓ Logged 15g Low Fix"
            "exercise" -> "✓ Logged Exercise"
            else -> "✓ Logged to Phone"
        }
        _stateFlow.value = load(appContext).copy(lastQuickActionStatus = statusLabel)
        runCatching {
            // Uses VibratorManager on API 31 and above and the deprecated service below that;
            // runCatching keeps a missing vibrator from stopping the send.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vm?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            vibrator?.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        scope.launch {
            com.sollano.wear.sendQuickLogToPhone(appContext, actionKind)
        }
    }

    private fun arrowForRate(rate: Double?): Pair<String, String> {
        if (rate == null || rate.isNaN()) return Pair("FLAT", "")
        return when {
            rate >= 3.0 -> Pair("DOUBLE_UP", "")
            rate >= 2.0 -> Pair("SINGLE_UP", "")
            rate >= 1.0 -> Pair("FORTY_FIVE_UP", "")
            rate <= -3.0 -> Pair("DOUBLE_DOWN", "")
            rate <= -2.0 -> Pair("SINGLE_DOWN", "")
            rate <= -1.0 -> Pair("FORTY_FIVE_DOWN", "")
            else -> Pair("FLAT", "")
        }
    }

    /**
     * Labels can differ from the bucket names: 250 gives ELEVATED with the label "HIGH".
     */
    private fun bucketForSgv(sgv: Int): Pair<String, String> {
        return when {
            sgv <= 60 -> "SEVERE_LOW" to "URGENT LOW"
            sgv < 70 -> "LOW" to "LOW"
            sgv < 180 -> "IN_RANGE" to "IN RANGE"
            sgv < 300 -> "ELEVATED" to "HIGH"
            sgv <= 400 -> "HIGH" to "VERY HIGH"
            else -> "CRITICAL_HIGH" to "CRITICAL HIGH"
        }
    }

    /**
     * Sends the stored sensor handover to the BLE app; it does nothing unless a 4-character PIN is
     * stored.
     */
    fun syncHandoverToWatchBleApp(context: Context) {
        val appContext = context.applicationContext
        val prefs = statePrefs(appContext)
        val sensorPin = prefs.getString("ble_pin", "") ?: ""
        if (sensorPin.length != 4) return

        val serial = prefs.getString("ble_serial", "") ?: ""
        val address = prefs.getString("ble_address", "") ?: ""
        val sessionKeyHex = prefs.getString("ble_session_key_hex", "") ?: ""
        val sensorStartSec = prefs.getLong("ble_sensor_start_sec", 0L)
        val lastReadingSec = prefs.getLong("ble_last_reading_sec", 0L)
        val lastMeasuredMs = prefs.getLong("ble_last_measured_ms", 0L)
        val phoneConnected = prefs.getBoolean("phone_connected", true)
        val lastPhoneReadingMs = prefs.getLong("last_phone_reading_ms", 0L)
        val watchBleMode = prefs.getString("watch_ble_mode", "AUTO") ?: "AUTO"

        val intent = Intent("com.ahead.ble.action.SYNC_SENSOR_HANDOVER").apply {
            setPackage("com.ahead.ble")
            // The explicit package and FLAG_INCLUDE_STOPPED_PACKAGES let a stopped receiver app
            // still get the intent, and FLAG_RECEIVER_FOREGROUND gives it foreground priority.
            addFlags(Intent.FLAG_RECEIVER_FOREGROUND or Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            putExtra("sensorPin", sensorPin)
            putExtra("sensorSerial", serial)
            putExtra("sensorAddress", address)
            putExtra("sessionKeyHex", sessionKeyHex)
            putExtra("sensorStartEpochSec", sensorStartSec)
            putExtra("lastReadingEpochSec", lastReadingSec)
            putExtra("lastMeasuredAtMs", lastMeasuredMs)
            putExtra("phoneConnected", phoneConnected)
            putExtra("lastPhoneReadingMs", lastPhoneReadingMs)
            putExtra("watchBleMode", watchBleMode)
        }
        // Only receivers that hold this permission are delivered the broadcast.
        appContext.sendBroadcast(intent, "com.sollano.app.permission.RECEIVE_GLUCOSE_BROADCAST")
    }

    /**
     * The new flag is written before the handover so the BLE app sees it; stored readings are
     * flushed only when the phone reconnects.
     */
    fun onPhoneConnectivityChanged(context: Context, phoneConnected: Boolean) {
        val appContext = context.applicationContext
        val prefs = statePrefs(appContext)
        prefs.edit().putBoolean("phone_connected", phoneConnected).apply()

        val statusLabel = if (!phoneConnected) "📡 Phone away — Wrist G7 BLE Active" else "✓ Phone reconnected"
        _stateFlow.value = load(appContext).copy(lastQuickActionStatus = statusLabel)
        syncHandoverToWatchBleApp(appContext)
        refreshWatchSurfaces(appContext)

        if (phoneConnected) {
            scope.launch {
                onPhoneConnectivityChangedFlush(appContext)
            }
        }
    }

    /**
     * Any mode other than FORCE_WATCH, including an unknown string, switches to FORCE_WATCH;
     * FORCE_WATCH goes back to AUTO.
     */
    fun toggleWatchBleMode(context: Context) {
        val appContext = context.applicationContext
        val prefs = statePrefs(appContext)
        val currentMode = prefs.getString("watch_ble_mode", "AUTO") ?: "AUTO"
        val nextMode = if (currentMode != "FORCE_WATCH") "FORCE_WATCH" else "AUTO"

        prefs.edit().putString("watch_ble_mode", nextMode).apply()

        val statusLabel = if (nextMode == "FORCE_WATCH") "⚡ Wrist G7 BLE Forced Active" else "📡 Wrist G7 BLE Auto Handover"
        _stateFlow.value = load(appContext).copy(lastQuickActionStatus = statusLabel)

        syncHandoverToWatchBleApp(appContext)
        refreshWatchSurfaces(appContext)
    }

    /**
     * Synchronized on the object, which is the same monitor flushPendingWatchBleReadings takes, so
     * pending-queue edits from the two cannot interleave.
     */
    @Synchronized
    fun ingestDirectWatchBleReading(context: Context, mgDl: Int, timestampMillis: Long, trendRate: Double?, isBackfill: Boolean) {
        val appContext = context.applicationContext
        val previous = load(appContext)
        val prefs = statePrefs(appContext)

        val existingHistory = parseHistoryJson(prefs.getString("history_json", "[]") ?: "[]").toMutableList()
        // A point within 60 s of an existing one replaces it: 10:00:00 followed by 10:00:40 leaves
        // a single point at 10:00:40.
        val existingIndex = existingHistory.indexOfFirst { abs(it.timeMs - timestampMillis) <= 60000L }
        if (existingIndex >= 0) {
            existingHistory[existingIndex] = SparkPoint(timestampMillis, mgDl)
        } else {
            existingHistory.add(SparkPoint(timestampMillis, mgDl))
        }

        // Keeps points from up to 90 minutes before the new reading, sorts them with
        // SparkPointTimeComparator and retains the last 20.
        val retained = existingHistory
            .filter { it.timeMs >= timestampMillis - (90 * 60000L) }
            .sortedWith(SparkPointTimeComparator())
            .takeLast(20)

        val historyArray = JSONArray()
        retained.forEach { point ->
            historyArray.put(JSONObject().put("timestamp", point.timeMs).put("sgv", point.sgv))
        }

        val pendingArr = try {
            JSONArray(prefs.getString("pending_watch_ble_json", "[]") ?: "[]")
        } catch (_: Throwable) {
            JSONArray()
        }

        val pendingArrUpdated = JSONArray()
        // Starts 99 from the end so the queue stays at 100 or fewer: with 150 queued, indexes 51
        // to 149 are kept and room is left for one new item.
        var pushIndex = (pendingArr.length() - 99).coerceAtLeast(0)
        var foundMatch = false
        while (pushIndex < pendingArr.length()) {
            val item = pendingArr.optJSONObject(pushIndex)
            if (item != null) {
                val itemTs = item.optLong("timestamp", 0L)
                // A match within 30 s means nothing is appended; the queued item keeps its
                // original value.
                if (abs(itemTs - timestampMillis) <= 30000L) {
                    foundMatch = true
                }
                pendingArrUpdated.put(item)
            }
            pushIndex++
        }

        if (!foundMatch) {
            val newItem = JSONObject()
                .put("timestamp", timestampMillis)
                .put("sgv", mgDl)
            // The rate is queued only when known, so the cloud upload can skip it.
            if (trendRate != null && !trendRate.isNaN()) {
                newItem.put("rate", trendRate)
            }
            pendingArrUpdated.put(newItem)
        }

        val editor = prefs.edit()
            .putString("history_json", historyArray.toString())
            .putString("pending_watch_ble_json", pendingArrUpdated.toString())
            .putLong("ble_last_reading_sec", maxOf(timestampMillis / 1000L, prefs.getLong("ble_last_reading_sec", 0L)))
            .putLong("ble_last_measured_ms", maxOf(timestampMillis, prefs.getLong("ble_last_measured_ms", 0L)))

        // Live readings always become the current reading; a backfilled one does so only if it is
        // at least as new. A 09:50 backfill after a 10:00 reading changes only the history and the
        // queue.
        if (!isBackfill || timestampMillis >= previous.readingTimeMs) {
            // The delta compares against the newest retained point more than 60 s older, which
            // skips the point just merged in.
            val prevPoint = retained.lastOrNull { it.timeMs < timestampMillis - 60000L }
            val delta = prevPoint?.let { mgDl - it.sgv } ?: Int.MIN_VALUE

            // A rate is derived only when none was given and the gap is 2–20 min: 140 now against
            // 130 five minutes earlier gives 2.0.
            var rate = trendRate
            if (rate == null && prevPoint != null) {
                val timeDeltaMin = (timestampMillis - prevPoint.timeMs) / 60000.0
                if (timeDeltaMin in 2.0..20.0) {
                    rate = (mgDl - prevPoint.sgv) / timeDeltaMin
                }
            }

            val projected15 = if (rate != null && !rate.isNaN()) WearMath.projectMgdl(mgDl, rate, WearMath.NEAR_PROJECTION_MINUTES) else Int.MIN_VALUE
            val projected30 = if (rate != null && !rate.isNaN()) WearMath.projectMgdl(mgDl, rate, WearMath.FAR_PROJECTION_MINUTES) else Int.MIN_VALUE

            val (arrowName, arrowSymbol) = WearMath.arrowForRate(rate)
            val (bucketName, bucketLabel) = bucketForSgv(mgDl)

            val severity = WearMath.localSeverity(mgDl, rate)

            editor
                .putString("state_type", "READING")
                .putInt("sgv", mgDl)
                .putString("arrow_name", arrowName)
                .putString("arrow_symbol", arrowSymbol)
                .putInt("delta", delta)
                .putLong("rate_bits", (rate ?: Double.NaN).toRawBits())
                .putLong("reading_time_ms", timestampMillis)
                .putInt("projected_15m", projected15)
                .putInt("projected_30m", projected30)
                .putString("alert_severity", severity)
                .putString("bucket_name", bucketName)
                .putString("bucket_label", bucketLabel)
                .putLong("pushed_at_ms", System.currentTimeMillis())
                .putString("sync_source", "Wrist BLE ⚡")
        }

        editor.apply()

        val loaded = load(appContext)
        // Backfilled readings update storage without alert evaluation or a surface refresh.
        if (!isBackfill) {
            handleIncomingAlerts(appContext, loaded)
            refreshWatchSurfaces(appContext)
        }

        // A flush is launched after every ingest, backfill included.
        scope.launch {
            ingestDirectWatchBleReadingFlush(appContext)
        }
    }

    /**
     * Delivers the pending queue. A snapshot is taken here, so readings queued later wait for the
     * next flush.
     */
    internal suspend fun flushPendingWatchBleReadings(context: Context) {
        val appContext = context.applicationContext
        val prefs = statePrefs(appContext)
        val pendingJson = prefs.getString("pending_watch_ble_json", "[]") ?: "[]"
        val arr = try { JSONArray(pendingJson) } catch (e: Throwable) { JSONArray() }
        if (arr.length() == 0) return

        // 1. Try sending to Phone node
        var sentToPhone = false
        runCatching {
            val nodeClient: NodeClient = Wearable.getNodeClient(appContext)
            // Sends to every connected node; one success marks the queue as sent, and a failure on
            // a later node ends the loop without undoing that.
            val nodes = nodeClient.connectedNodes.await()
            if (nodes.isNotEmpty()) {
                val msgClient: MessageClient = Wearable.getMessageClient(appContext)
                nodes.forEach { node ->
                    msgClient.sendMessage(node.id, PATH_WATCH_BLE_READINGS, pendingJson.toByteArray(Charsets.UTF_8)).await()
                    sentToPhone = true
                }
            }
        }.onFailure {
            Log.d(TAG, "Watch BLE -> Phone sync deferred: ${it.message}")
        }

        // 2. Try sending directly to Ahead Cloud Server
        val apiKey = prefs.getString("auth_device_api_key", "") ?: ""
        val jwt = prefs.getString("auth_jwt", "") ?: ""
        val serverUrl = (prefs.getString("server_base_url", "") ?: "").trimEnd('/')

        if (apiKey.isNotBlank() || jwt.isNotBlank()) {
            runCatching {
                val cloudArr = JSONArray()
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val cloudItem = JSONObject()
                        .put("sgv", item.optInt("sgv"))
                        .put("timestamp", item.optLong("timestamp"))
                        .put("source", "watch_ble")
                    // The rate is copied only when the queued item has one.
                    if (item.has("rate") && !item.isNull("rate")) {
                        cloudItem.put("rate", item.optDouble("rate"))
                    }
                    cloudArr.put(cloudItem)
                }

                val payload = JSONObject().put("readings", cloudArr).toString()
                val url = URL("$serverUrl/api/readings/batch")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    if (apiKey.isNotBlank()) setRequestProperty("X-Ahead-Api-Key", apiKey)
                    if (jwt.isNotBlank()) setRequestProperty("Authorization", "Bearer $jwt")
                }
                conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                conn.disconnect()
                // A non-2xx reply is neither logged nor retried here; the readings remain queued
                // only if the phone send also failed.
                if (code in 200..299) {
                    Log.i(TAG, "Uploaded ${arr.length()} direct Watch BLE reading(s) to Ahead Cloud")
                }
            }.onFailure {
                Log.d(TAG, "Watch BLE -> Cloud direct upload deferred: ${it.message}")
            }
        }

        if (sentToPhone) {
            // Drop only the sent snapshot; readings ingested during the send stay queued.
            val sentTimes = (0 until arr.length()).map { arr.optJSONObject(it)?.optLong("timestamp") }.toSet()
            // Rereads the queue under the same monitor as ingestDirectWatchBleReading, so an item
            // added during the send is not lost by this write.
            synchronized(this) {
                val current = try { JSONArray(prefs.getString("pending_watch_ble_json", "[]") ?: "[]") } catch (e: Throwable) { JSONArray() }
                val left = JSONArray()
                for (i in 0 until current.length()) current.optJSONObject(i)?.takeIf { it.optLong("timestamp") !in sentTimes }?.let { left.put(it) }
                prefs.edit().putString("pending_watch_ble_json", left.toString()).apply()
            }
        }
    }
}
