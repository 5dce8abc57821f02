package com.sollano.wear

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.util.Log
import org.sollano.ratemath.Freshness

object WearAlertNotifier {
    private const val TAG = "WearAlertNotifier"
    private const val CHANNEL_RED = "ahead_watch_red_alerts"
    private const val CHANNEL_YELLOW = "ahead_watch_yellow_alerts"
    private const val NOTIFICATION_ID_ALERT = 4101
    
    // Cooldown persistence parameters
    private const val PREFS_NAME = "ahead_wear_alert_cooldown"
    private const val KEY_LAST_ALERT_TIER = "last_alert_tier"
    private const val KEY_LAST_ALERT_TIME_MS = "last_alert_time_ms"
    private const val KEY_NO_DATA_READING_MS = "no_data_reading_ms"
    private const val COOLDOWN_RED_MS = 15 * 60 * 1000L
    private const val COOLDOWN_YELLOW_MS = 25 * 60 * 1000L

    /**
     * Set up notification channels with distinct urgent tones and vibrations on the wrist.
     */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // CRITICAL URGENT CHANNEL (Red tier): alarm audio attributes + long urgent vibration pattern
        val redChannel = NotificationChannel(
            CHANNEL_RED,
            "Ahead Urgent Wrist Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Urgent low or rapid glucose alerts on Pixel Watch"
            enableVibration(true)
            // Distinct urgent pattern: [Wait 0ms, Zap 260ms, Mute 120ms, Zap 260ms, Mute 120ms, Deep zap 420ms]
            vibrationPattern = longArrayOf(0L, 260L, 120L, 260L, 120L, 420L)
            
            // Alarm sound, falling back to the notification sound
            val alarmUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) 
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            setSound(
                alarmUri,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }

        // ROUTINE WARNING CHANNEL (Yellow tier): standard settings + normal pulsing pattern
        val yellowChannel = NotificationChannel(
            CHANNEL_YELLOW,
            "Ahead Heads-Up Wrist Alerts",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Early warning glucose trajectory notifications on Pixel Watch"
            enableVibration(true)
            // Gentle double-pulse pattern
            vibrationPattern = longArrayOf(0L, 160L, 110L, 160L)
        }

        nm.createNotificationChannel(redChannel)
        nm.createNotificationChannel(yellowChannel)
    }

    /**
     * Classifies the reading into an alert tier, de-duplicates via cooldown
     * counters, and notifies the wrist wearer.
     */
    fun evaluateAndNotify(context: Context, state: WearGlucoseStore.WristGlucoseState) {
        val appContext = context.applicationContext
        ensureChannels(appContext)

        // Skip notifications if silenced or signal is stale/no sensor
        if (state.isSilenced) {
            cancelAll(appContext)
            return
        }
        if (state.stateType != "READING" || state.sgv <= 0 || state.isStaleNow()) {
            return
        }

        // Red when flagged by severity or at an urgent low; yellow when flagged or below 70
        val isRed = state.alertSeverity == "red" || state.sgv <= 60
        val isYellow = !isRed && (state.alertSeverity == "yellow" || state.sgv < 70)

        // Block notifications for regular values, clearing any lingering alert once in range
        if (!isRed && !isYellow) {
            if (state.sgv in 72..180) {
                cancelAll(appContext)
            }
            return
        }

        val currentTier = if (isRed) "red" else "yellow"

        // Check our SharedPreferences cooldown state
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastTier = prefs.getString(KEY_LAST_ALERT_TIER, "none") ?: "none"
        val lastTimeMs = prefs.getLong(KEY_LAST_ALERT_TIME_MS, 0L)
        val nowMs = System.currentTimeMillis()

        val cooldownDurationMs = if (isRed) COOLDOWN_RED_MS else COOLDOWN_YELLOW_MS

        // Gate condition checks:
        // 1. Never repeat an alert within the cooldown period of the current tier
        // 2. ALWAYS immediately notify if a red alert is triggered and previous tier was NOT red (escalation alert)
        val isEscalationToRed = isRed && lastTier != "red"
        if (!isEscalationToRed && (nowMs - lastTimeMs < cooldownDurationMs)) {
            // Cooldown is active; avoid spamming wearer's wrist
            return
        }

        // Save state of new alert trigger
        prefs.edit()
            .putString(KEY_LAST_ALERT_TIER, currentTier)
            .putLong(KEY_LAST_ALERT_TIME_MS, nowMs)
            .apply()

        // Post the actual wrist interrupt-style message card
        postWristNotification(appContext, state, isRed)
    }

    /**
     * Posts one no-data notification on the yellow channel once the last reading is
     * [Freshness.WATCH_NO_DATA_ALERT_MINUTES] old, unless alerts are silenced; the same gap is not
     * notified twice, and nothing is posted before a first reading.
     */
    fun evaluateNoData(context: Context) {
        val appContext = context.applicationContext
        val state = WearGlucoseStore.load(appContext)
        if (state.readingTimeMs <= 0L || state.isSilenced) return
        if (state.ageMinutes() < Freshness.WATCH_NO_DATA_ALERT_MINUTES) return
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getLong(KEY_NO_DATA_READING_MS, 0L) == state.readingTimeMs) return
        prefs.edit().putLong(KEY_NO_DATA_READING_MS, state.readingTimeMs).apply()

        ensureChannels(appContext)
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val notification = Notification.Builder(appContext, CHANNEL_YELLOW)
            .setSmallIcon(R.drawable.ic_ahead_watch_logo)
            .setContentTitle("⚠️ No glucose data")
            .setContentText("Last reading ${state.ageMinutes()} min ago")
            .setCategory(Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(openAppPendingIntent(appContext))
            .build()
        runCatching { nm.notify(NOTIFICATION_ID_ALERT, notification) }
    }

    data class AlertUiModel(
        val titlePrefix: String,
        val title: String,
        val forecastLine: String,
        val treatKind: String,
        val treatLabel: String,
        val isAlarmCategory: Boolean
    )

    fun computeAlertUi(
        state: WearGlucoseStore.WristGlucoseState,
        isRed: Boolean
    ): AlertUiModel {
        // Trend classification from rate, delta and arrow
        val rate = state.ratePerMin
        val delta = state.delta
        val arrowSym = state.arrowSymbol
        val arrowName = state.arrowName

        val isDropping = (rate != null && rate < -0.1) || 
                         (delta != null && delta < 0) || 
                         listOf("↓", "⇊", "↘").contains(arrowSym) || 
                         listOf("SINGLE_DOWN", "DOUBLE_DOWN", "FORTY_FIVE_DOWN").contains(arrowName)

        val isRapidDrop = rate != null && rate <= -2.0 || listOf("↓", "⇊").contains(arrowSym)

        val isRising = (rate != null && rate > 0.1) || 
                       (delta != null && delta > 0) || 
                       listOf("↑", "⇈", "↗").contains(arrowSym) || 
                       listOf("SINGLE_UP", "DOUBLE_UP", "FORTY_FIVE_UP").contains(arrowName)

        val isRapidRise = rate != null && rate >= 2.0 || listOf("↑", "⇈").contains(arrowSym)

        // Low side: low now, projected below 75, or falling from 120 or lower
        val isLowSide = state.sgv <= 80 ||
                        (state.projected15m?.let { it < 75 } == true) ||
                        (isDropping && state.sgv <= 120)

        // Smart UI Alert Titles Classification
        val titlePrefix = when {
            state.sgv in 1..60 -> "🚨 Urgent Low"
            isRed && isLowSide -> "🚨 Low Alert"
            isRed -> "🚨 High Alert"
            isDropping && isRapidDrop -> "⚠️ Dropping Fast"
            isDropping -> "⚠️ Falling BG"
            isRising && isRapidRise -> "⚠️ Rising Fast"
            isRising -> "⚠️ Rising BG"
            state.sgv in 1..75 -> "⚠️ Low BG"
            state.sgv >= 180 -> "⚠️ High BG"
            !isLowSide -> "⚠️ Glucose Alert"
            else -> "⚠️ Falling BG"
        }
        
        val rateStr = state.formattedRate()?.let { " ($it)" } ?: ""
        val title = "$titlePrefix: ${state.sgv} ${state.arrowSymbol}$rateStr"
        
        val forecastLine = if (state.projected15m != null && state.projected30m != null) {
            "15m → ${state.projected15m}  •  30m → ${state.projected30m} mg/dL"
        } else if (state.projected15m != null) {
            "15m forecast → ${state.projected15m} mg/dL"
        } else {
            state.bucketLabel
        }
        
        // Treatment button: carbs unless clearly high, steady and projected above 90
        val shouldTreatCarbs = isDropping || isLowSide || state.sgv <= 100 || (state.projected15m ?: 91) <= 90
        val treatKind = if (shouldTreatCarbs) "low_fix" else "bolus"
        val treatLabel = if (shouldTreatCarbs) "🍬 Treated Low" else "💉 Logged Dose"

        return AlertUiModel(titlePrefix, title, forecastLine, treatKind, treatLabel, isRed)
    }

    private fun postWristNotification(context: Context, state: WearGlucoseStore.WristGlucoseState, isRed: Boolean) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val channelId = if (isRed) CHANNEL_RED else CHANNEL_YELLOW
        
        val ui = computeAlertUi(state, isRed)
        val title = ui.title
        val forecastLine = ui.forecastLine
        val treatKind = ui.treatKind
        val treatLabel = ui.treatLabel

        // 1. Tap Intent (Open App)
        val openPendingIntent = openAppPendingIntent(context)

        // 2. Dismiss / Silence Intent (30 minutes) action
        val silenceIntent = Intent(context, WearAlertActionReceiver::class.java).apply {
            action = WearAlertActionReceiver.ACTION_SILENCE_30M
        }
        val silencePendingIntent = PendingIntent.getBroadcast(
            context, 101, silenceIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 3. Complete / Log Treated Low action
        val treatIntent = Intent(context, WearAlertActionReceiver::class.java).apply {
            action = WearAlertActionReceiver.ACTION_LOG_TREATED
            putExtra(WearAlertActionReceiver.EXTRA_EVENT_KIND, treatKind)
        }
        val treatPendingIntent = PendingIntent.getBroadcast(
            context, 102, treatIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build modern Action objects for Pixel Watch action bar buttons
        val silenceAction = Notification.Action.Builder(
            R.drawable.ic_ahead_watch_logo,
            "🔕 Silence 30m",
            silencePendingIntent
        ).build()

        val treatAction = Notification.Action.Builder(
            R.drawable.ic_ahead_watch_logo,
            treatLabel,
            treatPendingIntent
        ).build()

        val notification = Notification.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_ahead_watch_logo)
            .setContentTitle(title)
            .setContentText(forecastLine)
            .setStyle(Notification.BigTextStyle().bigText("$forecastLine\nTap to open Ahead or silence from wrist"))
            .setColor(state.primaryColor())
            .setCategory(if (isRed) Notification.CATEGORY_ALARM else Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(true) // Clear cleanly on tap
            .setContentIntent(openPendingIntent)
            .addAction(silenceAction)
            .addAction(treatAction)
            .build()

        runCatching {
            nm.notify(NOTIFICATION_ID_ALERT, notification)
            Log.i(TAG, "Posted Pixel Watch alert notification: $title ($forecastLine)")
        }.onFailure { e ->
            Log.w(TAG, "Could not post watch notification (permission may not be granted yet): ${e.message}")
        }
    }

    // Opens the app from an alert or the no-data notification.
    private fun openAppPendingIntent(context: Context): PendingIntent {
        val openIntent = Intent(context, WearMainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            context, 100, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun cancelAll(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        runCatching {
            nm.cancel(NOTIFICATION_ID_ALERT)
        }
    }
}
