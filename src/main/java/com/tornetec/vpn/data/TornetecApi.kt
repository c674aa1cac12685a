/*
 * Wraps a JSON-over-HTTP account and VPN backend: each public suspend method builds an optional
 * JSON body, calls the shared private request helper with a path and optional bearer token, and
 * maps the returned text into data objects. The request helper runs the blocking I/O on the IO
 * dispatcher, returns the raw body only for 2xx responses and turns other statuses into
 * ApiException. Low-level connection failures become NetworkException. JSON parsing errors in the
 * mapping code are not caught here and reach the caller.
 */
package com.tornetec.vpn.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class TornetecApi(baseUrl: String) {
    /**
     * All trailing slashes are stripped, so ".../api//" plus "/me" gives ".../api/me" with a
     * single separator.
     */
    private val baseUrl = baseUrl.trimEnd('/')

    suspend fun login(
        username: String,
        password: String,
        deviceUuid: String,
        deviceName: String,
        platform: String
    ): LoginResult {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("deviceUuid", deviceUuid)
            .put("deviceName", deviceName)
            .put("platform", platform)

        // getJSONObject and getString throw if "user", "token" or any required user field is
        // missing, so an incomplete 2xx reply fails instead of yielding a partial result.
        val json = JSONObject(request("POST", "/auth/login", body = body))
        val userJson = json.getJSONObject("user")
        return LoginResult(
            token = json.getString("token"),
            user = UserAccount(
                id = userJson.getString("id"),
                username = userJson.getString("username"),
                expiresAt = userJson.getString("expiresAt"),
                maxDevices = userJson.getInt("maxDevices")
            )
        )
    }

    suspend fun requestPasswordReset(email: String) {
        val body = JSONObject().put("email", email.trim())
        request("POST", "/auth/password-reset/request", body = body)
    }

    suspend fun me(token: String): UserAccount {
        val json = JSONObject(request("GET", "/me", token))
        return UserAccount(
            id = json.getString("id"),
            username = json.getString("username"),
            expiresAt = json.getString("expiresAt"),
            maxDevices = json.getInt("maxDevices")
        )
    }

    suspend fun devices(token: String): AccountDevicesResult {
        val json = JSONObject(request("GET", "/account/devices", token))
        val array = json.getJSONArray("devices")
        val devices = buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // A missing name becomes "" and a JSON null can come back from optString as the
                // text "null", so both, and blanks, are mapped to a null name. Missing flags
                // default to false.
                add(
                    AccountDevice(
                        id = item.getString("id"),
                        name = item.optString("name").takeIf { it.isNotBlank() && it != "null" },
                        platform = item.optString("platform", "android"),
                        lastSeenAt = item.optString("lastSeenAt"),
                        createdAt = item.optString("createdAt"),
                        signedIn = item.optBoolean("signedIn", false),
                        current = item.optBoolean("current", false)
                    )
                )
            }
        }
        // If the server omits maxDevices, the count of returned devices is used, so three devices
        // and no field give a limit of 3.
        return AccountDevicesResult(json.optInt("maxDevices", devices.size), devices)
    }

    suspend fun revokeDevice(token: String, deviceId: String) {
        request("DELETE", "/account/devices/$deviceId", token)
    }

    suspend fun locations(token: String): List<VpnLocation> {
        val json = JSONArray(request("GET", "/locations", token))
        return buildList {
            for (index in 0 until json.length()) {
                val item = json.getJSONObject(index)
                // Only id and name are required. A blank city or probeHost becomes null, a missing
                // status reads as "offline", and a missing protocol as "openvpn".
                add(
                    VpnLocation(
                        id = item.getString("id"),
                        name = item.getString("name"),
                        countryCode = item.optString("countryCode", ""),
                        city = item.optString("city").takeIf { it.isNotBlank() },
                        protocol = item.optString("protocol", "openvpn"),
                        status = item.optString("status", "offline"),
                        probeHost = item.optString("probeHost").takeIf { it.isNotBlank() }
                    )
                )
            }
        }
    }

    suspend fun profile(token: String, locationId: String): VpnProfilePayload {
        val json = JSONObject(request("GET", "/locations/$locationId/config", token))
        // The credentials live in a nested "auth" object, and its absence throws before any
        // payload is built.
        val auth = json.getJSONObject("auth")
        return VpnProfilePayload(
            id = json.getString("id"),
            name = json.getString("name"),
            protocol = json.optString("protocol", "openvpn"),
            config = json.getString("config"),
            username = auth.getString("username"),
            password = auth.getString("password")
        )
    }

    suspend fun logout(token: String) {
        request("POST", "/auth/logout", token)
    }

    suspend fun changePassword(token: String, currentPassword: String, newPassword: String) {
        val body = JSONObject()
            .put("currentPassword", currentPassword)
            .put("newPassword", newPassword)
        request("PATCH", "/account/password", token, body)
    }

    private suspend fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null
    ): String = withContext(Dispatchers.IO) {
        // The base URL and the path are joined as plain text, so every path passed in starts with
        // "/".
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 20_000
            useCaches = false
            // Redirects are not followed, so a 3xx reply falls outside 200..299 and is reported as
            // an ApiException.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "NorvaneVPN-Android/0.9.6")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                // doOutput has to be set before outputStream is requested. Only calls that pass a
                // body enable it.
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        try {
            if (body != null) {
                // The body is written and the writer closed before responseCode is read, because
                // reading the status sends the request and waits for the reply.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            }

            val status = connection.responseCode
            val text = if (status in 200..299) {
                connection.inputStream
            } else {
                // errorStream can be null when the server sends no body, and orEmpty then yields
                // "" rather than null.
                connection.errorStream
            }?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            if (status !in 200..299) {
                // The message is taken from "message", then "error", then "Request failed". A
                // non-JSON error body makes JSONObject throw, and the default is used instead. A
                // 401 with {"error":"Invalid"} becomes ApiException(401, "Invalid").
                val message = runCatching {
                    JSONObject(text).let { json ->
                        json.optString("message").ifBlank { json.optString("error") }
                    }.ifBlank { "Request failed" }
                }.getOrDefault("Request failed")
                throw ApiException(status, message)
            }
            text
        } catch (error: ApiException) {
            throw error
        } catch (error: SocketTimeoutException) {
            throw NetworkException("The request timed out. Check your connection and try again.", error)
        } catch (error: UnknownHostException) {
            throw NetworkException("Unable to reach Norvane. Check your internet connection.", error)
        } catch (error: SSLException) {
            throw NetworkException("The secure connection to Norvane failed.", error)
        } catch (error: IOException) {
            throw NetworkException("Network error. Check your connection and try again.", error)
        } finally {
            // The connection is released on success, on an API error and on a network error alike.
            connection.disconnect()
        }
    }
}
