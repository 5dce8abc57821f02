package com.sollano.wear

import android.app.Application
import android.os.Looper
import cloud.CloudStandIn
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Shared by the app's tests.

const val EMAIL = "me@example.com"
const val PASSWORD = "secret"
const val API_KEY = "devkey"

/** This test's application, with statePrefs built anew for it (the process-wide cache outlives a test). */
fun freshWatch(): Application {
    Class.forName("com.sollano.wear.WearPrefsKt").getDeclaredField("cachedStatePrefs").apply {
        isAccessible = true
        set(null, null)
    }
    return RuntimeEnvironment.getApplication()
}

/** The cloud stand-in on a free loopback port, with one account and its API key. */
fun startCloud(): CloudStandIn =
    CloudStandIn(0, listOf(CloudStandIn.Account(EMAIL, PASSWORD, "Me")), mapOf(API_KEY to EMAIL)).start()

fun CloudStandIn.url() = "http://127.0.0.1:$port"

/** Stores the device API key and the stand-in's URL, as a phone carry-over would. */
fun linkToCloud(app: Application, cloud: CloudStandIn) {
    statePrefs(app).edit()
        .putString("auth_device_api_key", API_KEY)
        .putString("server_base_url", cloud.url())
        .commit()
}

/** Calls one of the stand-in's routes with the API key; returns the answer's JSON. */
fun CloudStandIn.call(path: String, body: JSONObject? = null): JSONObject {
    val conn = URL(url() + path).openConnection() as HttpURLConnection
    conn.setRequestProperty("X-Ahead-Api-Key", API_KEY)
    if (body != null) {
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
}

/** Posts readings (time to sgv) to the stand-in through its batch route. */
fun CloudStandIn.seed(vararg readings: Pair<Long, Int>) {
    val items = JSONArray()
    readings.forEach { (t, sgv) -> items.put(JSONObject().put("sgv", sgv).put("timestamp", t)) }
    call("/api/readings/batch", JSONObject().put("readings", items))
}

/** Runs the main looper until [condition] holds, while background work goes on; fails after 10 s. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("timed out waiting for $what")
}
