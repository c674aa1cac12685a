/*
 * Stand-in for the Tornetec API server, which can't be had here: a small working replacement with
 * in-memory state for exactly the calls TornetecApi and TornetecAutoUpdater make, and the VPN
 * endpoint that the OpenVPN stand-in's tunnel connects to, which checks the credentials issued with
 * each profile. It listens on the loopback address that BuildConfig.API_BASE_URL names.
 *
 * Its own accounts have ended subscriptions; only test code adds one whose subscription runs.
 */
package com.tornetec.vpn.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tornetec.vpn.BuildConfig
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class StubApiServer private constructor(private val host: String, port: Int) {
    class Account(val id: String, val username: String, var password: String, val email: String, val expiresAt: String, val maxDevices: Int, val disabled: Boolean)
    private class Device(val id: String, val accountId: String, val uuid: String, val name: String, val platform: String, val createdAt: String, var lastSeenAt: String)
    private class Session(val accountId: String, val deviceId: String)
    private class ApiError(val status: Int, message: String) : Exception(message)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val vpnCredentials = ConcurrentHashMap<String, String>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName(host), port), 0)
    private val vpnEndpoint = ServerSocket(0, 50, InetAddress.getByName(host))

    /** The update file that /updates/mobile/latest describes; its metadata is read from the file. */
    @Volatile
    var updateFile = File("target/resources.ap_")

    /** Reads version code, version name and package name from an update file (the host's package parser). */
    @Volatile
    var describeUpdate: (File) -> Triple<Long, String, String>? = { null }

    /** Requests wait for this before they are answered, as over a slow network; tests close it. */
    @Volatile
    var answers = CountDownLatch(0)

    private val locations = listOf(
        JSONObject().put("id", "nl-ams").put("name", "Netherlands").put("countryCode", "NL").put("city", "Amsterdam").put("protocol", "openvpn").put("status", "online").put("probeHost", "localhost"),
        JSONObject().put("id", "de-fra").put("name", "Germany").put("countryCode", "DE").put("city", "Frankfurt").put("protocol", "openvpn").put("status", "online").put("probeHost", "localhost"),
        JSONObject().put("id", "ch-zrh").put("name", "Switzerland").put("countryCode", "CH").put("protocol", "openvpn").put("status", "online"),
        JSONObject().put("id", "us-nyc").put("name", "United States").put("countryCode", "US").put("city", "New York").put("protocol", "wireguard").put("status", "online").put("probeHost", "localhost"),
        JSONObject().put("id", "sg-sin").put("name", "Singapore").put("countryCode", "SG").put("city", "Singapore").put("protocol", "openvpn").put("status", "offline").put("probeHost", "localhost"),
    )

    init {
        addAccount("demo", "demo-password", "demo@tornetec.example", "2025-06-30T00:00:00Z")
        addAccount("former", "former-password", "former@tornetec.example", "2024-01-31T00:00:00Z", disabled = true)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        thread(name = "stub-vpn-endpoint", isDaemon = true) {
            while (true) {
                val client = runCatching { vpnEndpoint.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serveTunnel(client) }
            }
        }
    }

    fun addAccount(username: String, password: String, email: String, expiresAt: String, maxDevices: Int = 3, disabled: Boolean = false): Account =
        Account(UUID.randomUUID().toString(), username, password, email, expiresAt, maxDevices, disabled).also { accounts[username] = it }

    /** Tokens of the account's sessions that are still signed in. */
    fun liveTokens(username: String): Set<String> =
        sessions.filterValues { it.accountId == accounts[username]?.id }.keys.toSet()

    private fun handle(exchange: HttpExchange) {
        answers.await()
        val (status, body) = try {
            200 to route(exchange.requestMethod, exchange.requestURI.path, exchange)
        } catch (error: ApiError) {
            error.status to JSONObject().put("message", error.message)
        }
        if (body is File) {
            exchange.sendResponseHeaders(status, body.length())
            exchange.responseBody.use { out -> body.inputStream().use { it.copyTo(out) } }
        } else {
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun route(method: String, path: String, exchange: HttpExchange): Any {
        val segments = path.trim('/').split('/')
        return when {
            method == "POST" && path == "/auth/login" -> login(readJson(exchange))
            method == "POST" && path == "/auth/password-reset/request" -> requestPasswordReset(readJson(exchange))
            method == "GET" && path == "/updates/mobile/latest" -> updateMetadata()
            method == "GET" && path == "/updates/files/${updateFile.name}" -> updateFile
            else -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val session = token?.let { sessions[it] } ?: throw ApiError(401, "Session expired")
                val account = accounts.values.first { it.id == session.accountId }
                devices[session.deviceId]?.lastSeenAt = now()
                when {
                    method == "GET" && path == "/me" -> userJson(account)
                    method == "GET" && path == "/locations" -> JSONArray(locations)
                    method == "GET" && segments.size == 3 && segments[0] == "locations" && segments[2] == "config" -> profile(segments[1])
                    method == "GET" && path == "/account/devices" -> devices(account, session)
                    method == "DELETE" && segments.size == 3 && path.startsWith("/account/devices/") -> revokeDevice(account, segments[2])
                    method == "POST" && path == "/auth/logout" -> JSONObject().also { sessions.remove(token) }
                    method == "PATCH" && path == "/account/password" -> changePassword(account, token, readJson(exchange))
                    else -> throw ApiError(404, "Not found")
                }
            }
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val account = accounts[body.optString("username")]
        if (account == null || account.password != body.optString("password")) throw ApiError(401, "Invalid username or password")
        if (account.disabled) throw ApiError(403, "Account disabled")
        if (!Instant.parse(account.expiresAt).isAfter(Instant.now())) throw ApiError(403, "Account expired")
        val uuid = body.optString("deviceUuid")
        val device = devices.values.firstOrNull { it.accountId == account.id && it.uuid == uuid } ?: run {
            if (devices.values.count { it.accountId == account.id } >= account.maxDevices) throw ApiError(403, "Device limit reached")
            Device(UUID.randomUUID().toString(), account.id, uuid, body.optString("deviceName"), body.optString("platform"), now(), now()).also { devices[it.id] = it }
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(account.id, device.id)
        return JSONObject().put("token", token).put("user", userJson(account))
    }

    private fun requestPasswordReset(body: JSONObject): JSONObject {
        val email = body.optString("email")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(400, "Enter a valid email address.")
        // The answer is the same whether or not an account has this email.
        return JSONObject().put("message", "If an account matches, a reset link has been sent.")
    }

    private fun profile(locationId: String): JSONObject {
        val location = locations.firstOrNull { it.getString("id") == locationId } ?: throw ApiError(404, "Location not found")
        val username = "vpn-${UUID.randomUUID()}"
        val password = UUID.randomUUID().toString()
        vpnCredentials[username] = password
        val config = "client\ndev tun\nproto tcp-client\nremote $host ${vpnEndpoint.localPort}\nauth-user-pass\n<ca>\nstand-in\n</ca>\n"
        return JSONObject().put("id", locationId).put("name", location.getString("name")).put("protocol", location.getString("protocol"))
            .put("config", config).put("auth", JSONObject().put("username", username).put("password", password))
    }

    private fun devices(account: Account, session: Session): JSONObject {
        val list = devices.values.filter { it.accountId == account.id }.map { device ->
            JSONObject().put("id", device.id).put("name", device.name).put("platform", device.platform)
                .put("lastSeenAt", device.lastSeenAt).put("createdAt", device.createdAt)
                .put("signedIn", sessions.values.any { it.deviceId == device.id })
                .put("current", device.id == session.deviceId)
        }
        return JSONObject().put("maxDevices", account.maxDevices).put("devices", JSONArray(list))
    }

    private fun revokeDevice(account: Account, deviceId: String): JSONObject {
        if (devices[deviceId]?.accountId != account.id) throw ApiError(404, "Device not found")
        devices.remove(deviceId)
        sessions.values.removeIf { it.deviceId == deviceId }
        return JSONObject()
    }

    private fun changePassword(account: Account, token: String, body: JSONObject): JSONObject {
        if (body.optString("currentPassword") != account.password) throw ApiError(400, "Current password is incorrect")
        account.password = body.optString("newPassword")
        sessions.entries.removeIf { it.value.accountId == account.id && it.key != token }
        return JSONObject()
    }

    private fun updateMetadata(): JSONObject {
        val (versionCode, versionName, packageName) = describeUpdate(updateFile) ?: throw ApiError(500, "The update file can't be read")
        val sha256 = MessageDigest.getInstance("SHA-256").digest(updateFile.readBytes()).joinToString("") { "%02x".format(it) }
        return JSONObject().put("versionName", versionName).put("versionCode", versionCode).put("packageName", packageName)
            .put("sha256", sha256).put("downloadUrl", "updates/files/${updateFile.name}")
    }

    private fun serveTunnel(client: Socket) = client.use {
        val input = client.getInputStream().bufferedReader()
        val output = client.getOutputStream()
        val username = input.readLine()
        val password = input.readLine()
        if (username == null || vpnCredentials[username] != password) {
            output.write("AUTH_FAILED\n".toByteArray())
            return@use
        }
        output.write("OK\n".toByteArray())
        while (input.readLine() != null) output.write("PONG\n".toByteArray())
    }

    private fun readJson(exchange: HttpExchange): JSONObject =
        JSONObject(exchange.requestBody.bufferedReader().readText().ifBlank { "{}" })

    private fun userJson(account: Account): JSONObject =
        JSONObject().put("id", account.id).put("username", account.username).put("expiresAt", account.expiresAt).put("maxDevices", account.maxDevices)

    private fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

    companion object {
        @Volatile
        var instance: StubApiServer? = null
            private set

        @Synchronized
        fun ensureRunning(): StubApiServer = instance ?: URI(BuildConfig.API_BASE_URL).let { StubApiServer(it.host, it.port) }.also { instance = it }
    }
}
