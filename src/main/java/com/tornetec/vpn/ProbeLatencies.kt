/*
 * Measures latency to every candidate location in parallel, one async coroutine per location, with
 * the shared semaphore limiting how many measurements run at once; the result maps each location
 * id to its measured value, or to -1.
 */
package com.tornetec.vpn

import com.tornetec.vpn.data.LatencyProbe
import com.tornetec.vpn.data.VpnLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// -1 marks a location whose latency could not be measured.
internal suspend fun CoroutineScope.probeLatencies(
    candidates: List<VpnLocation>,
    semaphore: Semaphore
): Map<String, Int> = candidates
    .map { location ->
        async {
            // A location with no probe host yields -1 at once and never takes a permit.
            val probeHost = location.probeHost ?: return@async location.id to -1
            semaphore.withPermit {
                location.id to (LatencyProbe.measure(probeHost) ?: -1)
            }
        }
    }
    .awaitAll()
    .toMap()
