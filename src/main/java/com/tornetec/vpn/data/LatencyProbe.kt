/*
 * Measures round-trip latency to a host in whole milliseconds on the IO dispatcher, returning null
 * when nothing could be measured. measure trims whitespace and IPv6 brackets, tries a one-packet
 * system ping and parses its reported time, and falls back to timing an InetAddress reachability
 * check only when ping yields null.
 */
package com.tornetec.vpn.data

import android.os.SystemClock
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LatencyProbe {
    /**
     * Matches both "time=12.3 ms" and "time<1 ms" forms, capturing the number.
     */
    private val timePattern = Regex("time[=<]([0-9.]+)\\s*ms", RegexOption.IGNORE_CASE)

    // Tries the system ping first and falls back to an InetAddress reachability check.
    suspend fun measure(host: String): Int? = withContext(Dispatchers.IO) {
        val target = host.trim().removePrefix("[").removeSuffix("]")
        if (target.isBlank()) return@withContext null

        measureWithSystemPing(target) ?: measureWithReachability(target)
    }

    private fun measureWithSystemPing(host: String): Int? {
        return runCatching {
            val process = ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "1", host)
                .redirectErrorStream(true)
                .start()
            // Allows 1.8 s, beyond ping's one-second reply wait; on expiry the process is killed
            // and null returned.
            if (!process.waitFor(1_800, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly()
                return@runCatching null
            }

            val output = process.inputStream.bufferedReader().use { it.readText() }
            // For example "time=0.4 ms" rounds to 0 and is raised to 1, so success never reports
            // 0.
            timePattern.find(output)?.groupValues?.get(1)?.toDoubleOrNull()?.roundToInt()?.coerceAtLeast(1)
        }.getOrNull()
    }

    private fun measureWithReachability(host: String): Int? {
        return runCatching {
            val address = InetAddress.getByName(host)
            val start = SystemClock.elapsedRealtime()
            if (!address.isReachable(1_200)) return@runCatching null
            (SystemClock.elapsedRealtime() - start).toInt().coerceAtLeast(1)
        }.getOrNull()
    }
}
