/*
 * Keeps a foreground service alive that, from onCreate onward, loops on an IO coroutine once per
 * POLL_MS, fetching glucose from the cloud and then running the no-data alert check. The
 * credential is re-read from statePrefs on every cycle, so signing in or out takes effect without
 * restarting the service. The wake lock field is shared between the loop, which acquires and
 * releases it around each poll, and onDestroy, which cancels the scope and releases any lock still
 * held. Callers go through start(); onCreate must enter the foreground before the loop begins.
 */
package com.sollano.wear

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * WearCloudPollService — foreground service that polls Ahead Cloud every
 * [POLL_MS] while the watch holds a credential (`auth_device_api_key` or
 * `auth_jwt`), then runs the no-data alert check. A partial wake lock is held
 * for the duration of each poll.
 */
class WearCloudPollService : Service() {

  /**
   * Cancelled in onDestroy, which stops the poll loop at its next suspension point, normally the
   * delay.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var wakeLock: PowerManager.WakeLock? = null

  override fun onCreate() {
    super.onCreate()
    startForegroundCompat()
    val pm = getSystemService(PowerManager::class.java)
    // Not reference-counted, so one release undoes any number of acquires.
    wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ahead:CloudPoll")
      ?.apply { setReferenceCounted(false) }
    scope.launch {
      while (isActive) {
        val ctx = applicationContext
        val prefs = statePrefs(ctx)
        // The device API key wins, and the JWT is used only when the key is missing or blank; with
        // neither, the cycle does no work and simply waits for the next one.
        val credential = prefs.getString("auth_device_api_key", "").orEmpty().ifBlank {
          prefs.getString("auth_jwt", "").orEmpty()
        }
        if (credential.isNotBlank()) {
          try {
            // The 30-second timeout caps how long a hung fetch can keep the CPU awake.
            wakeLock?.acquire(30_000L)
          } catch (e: Throwable) {
            // ignore
          }
          try {
            try {
              WearGlucoseStore.fetchDirectFromCloudIfNeeded(ctx)
            } catch (e: Throwable) {
              Log.w(TAG, "cloud poll failed", e)
            }
            try {
              // Runs even when the fetch threw, so a failed poll can still lead to a no-data
              // alert.
              WearAlertNotifier.evaluateNoData(ctx)
            } catch (e: Throwable) {
              Log.w(TAG, "no-data check failed", e)
            }
          } finally {
            try {
              // The isHeld check is needed because the acquire timeout may already have released
              // the lock.
              if (wakeLock?.isHeld == true) wakeLock?.release()
            } catch (e: Throwable) {
              // ignore
            }
          }
        }
        // The wait starts after the work finishes, so the real period is POLL_MS plus however long
        // the poll took.
        delay(POLL_MS)
      }
    }
  }

  override fun onDestroy() {
    scope.cancel()
    try {
      if (wakeLock?.isHeld == true) wakeLock?.release()
    } catch (e: Throwable) {
      // ignore
    }
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * START_STICKY lets the system recreate the service after killing it, and onCreate then starts a
   * new loop.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

  private fun startForegroundCompat() {
    val nm = getSystemService(NotificationManager::class.java)
    nm?.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ID,
        "Live glucose from Ahead Cloud",
        NotificationManager.IMPORTANCE_MIN,
      )
    )
    val intent = PendingIntent.getActivity(
      this,
      0,
      Intent(this, WearMainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val notification = Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setContentTitle("Ahead")
      .setContentText("Live from Ahead Cloud")
      .setContentIntent(intent)
      .setOngoing(true)
      .build()
    // Android 14 and later require a foreground service type, so the special-use type is passed
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
      )
    } else {
      @Suppress("DEPRECATION")
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  companion object {
    private const val TAG = "WearCloudPoll"
    private const val CHANNEL_ID = "ahead_cloud_poll"
    private const val NOTIFICATION_ID = 4110
    const val POLL_MS = 60_000L

    fun start(context: Context) {
      // Any failure to start is logged instead of thrown, so callers need no error handling.
      try {
        val app = context.applicationContext
        app.startForegroundService(Intent(app, WearCloudPollService::class.java))
      } catch (e: Throwable) {
        Log.w(TAG, "couldn't start cloud poll service", e)
      }
    }
  }
}
