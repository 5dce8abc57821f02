/*
 * Stand-in for the cloud server the watch signs in to and polls (server_base_url). It serves the
 * three routes the watch calls, on the JDK's HTTP server, from accounts and API keys given on its
 * command line, and keeps every token and reading in memory:
 *   POST /api/auth/login      {"email","password"} -> {"token","user":{"email","displayName"}}, or 401
 *   GET  /api/readings/live   -> {"latest":{"sgv","timestamp","rate"},"history":[…],"user":{…}}
 *   POST /api/readings/batch  {"readings":[{"sgv","timestamp",…}…]} -> {"accepted":n}
 * The reading routes take "Authorization: Bearer <token>" or "X-Ahead-Api-Key: <key>".
 */
package cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class CloudStandIn(port: Int, accounts: List<Account>, private val apiKeys: Map<String, String>) {

    data class Account(val email: String, val password: String, val displayName: String)

    private val accounts = accounts.associateBy { it.email.lowercase() }
    private val tokens = ConcurrentHashMap<String, String>()
    private val readings = ConcurrentHashMap<String, TreeMap<Long, Int>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    init {
        server.createContext("/api/auth/login") { ex -> ex.answer { login(ex) } }
        server.createContext("/api/readings/live") { ex -> ex.answer { live(ex) } }
        server.createContext("/api/readings/batch") { ex -> ex.answer { batch(ex) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun login(ex: HttpExchange): Pair<Int, JSONObject> {
        if (ex.requestMethod != "POST") return 405 to error("POST only")
        val body = JSONObject(ex.requestBody.bufferedReader().readText())
        val account = accounts[body.optString("email").trim().lowercase()]
        if (account == null || account.password != body.optString("password")) {
            return 401 to error("Wrong email or password")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = account.email.lowercase()
        return 200 to JSONObject().put("token", token).put("user", userJson(account))
    }

    private fun live(ex: HttpExchange): Pair<Int, JSONObject> {
        if (ex.requestMethod != "GET") return 405 to error("GET only")
        val email = authorizedEmail(ex) ?: return 401 to error("Unauthorized")
        val held = readings[email]?.let { synchronized(it) { TreeMap(it) } } ?: TreeMap()
        val history = JSONArray()
        held.forEach { (t, sgv) -> history.put(JSONObject().put("sgv", sgv).put("timestamp", t)) }
        val out = JSONObject().put("history", history).put("user", userJson(accounts.getValue(email)))
        val newest = held.entries.toList().takeLast(2)
        newest.lastOrNull()?.let { (t, sgv) ->
            val latest = JSONObject().put("sgv", sgv).put("timestamp", t)
            if (newest.size == 2) {
                val minutes = (t - newest[0].key) / 60_000.0
                if (minutes > 0 && minutes <= 20) latest.put("rate", (sgv - newest[0].value) / minutes)
            }
            out.put("latest", latest)
        }
        return 200 to out
    }

    private fun batch(ex: HttpExchange): Pair<Int, JSONObject> {
        if (ex.requestMethod != "POST") return 405 to error("POST only")
        val email = authorizedEmail(ex) ?: return 401 to error("Unauthorized")
        val items = JSONObject(ex.requestBody.bufferedReader().readText()).optJSONArray("readings") ?: JSONArray()
        val held = readings.computeIfAbsent(email) { TreeMap() }
        var accepted = 0
        synchronized(held) {
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val sgv = item.optInt("sgv", 0)
                val timestamp = item.optLong("timestamp", 0L)
                if (sgv <= 0 || timestamp <= 0L) continue
                held[timestamp] = sgv
                accepted++
            }
        }
        return 200 to JSONObject().put("accepted", accepted)
    }

    private fun authorizedEmail(ex: HttpExchange): String? {
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val key = ex.requestHeaders.getFirst("X-Ahead-Api-Key")?.trim()
        return bearer?.let { tokens[it] } ?: key?.let { apiKeys[it]?.lowercase() }?.takeIf { it in accounts }
    }

    private fun userJson(account: Account) =
        JSONObject().put("email", account.email).put("displayName", account.displayName)

    private fun error(message: String) = JSONObject().put("error", message)

    private fun HttpExchange.answer(route: () -> Pair<Int, JSONObject>) {
        val (code, json) = runCatching(route).getOrElse { 400 to error("Bad request: ${it.message}") }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}

/**
 * Arguments: [--port N] then any number of --account EMAIL:PASSWORD[:DISPLAY NAME] and
 * --key KEY:EMAIL. Serves on loopback until stopped.
 */
fun main(args: Array<String>) {
    var port = 8080
    val accounts = mutableListOf<CloudStandIn.Account>()
    val keys = mutableMapOf<String, String>()
    args.toList().chunked(2).forEach { (flag, value) ->
        when (flag) {
            "--port" -> port = value.toInt()
            "--account" -> value.split(":", limit = 3).let {
                accounts += CloudStandIn.Account(it[0], it[1], it.getOrElse(2) { _ -> it[0] })
            }
            "--key" -> value.split(":", limit = 2).let { keys[it[0]] = it[1] }
            else -> error("unknown option $flag")
        }
    }
    val server = CloudStandIn(port, accounts, keys).start()
    println("Cloud stand-in on http://127.0.0.1:${server.port}")
}
