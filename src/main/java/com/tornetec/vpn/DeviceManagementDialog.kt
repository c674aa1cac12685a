/*
 * Shows a Compose dialog that lists the account's devices, loaded through the caller's onLoad
 * callback, and removes them through onRevoke. The dialog keeps loading, error, message and the
 * confirming and revoking device ids as local state. refresh runs on first composition and again
 * from the Refresh button. Each device becomes a DeviceCard whose removal goes ask, then confirm,
 * then revoke, and a successful revoke drops the device from the local list without reloading.
 * Timestamps are parsed as zoned ISO strings by parseDeviceTime and shown as relative text by
 * formatDeviceTime, while tvMode mostly scales sizes.
 */
package com.tornetec.vpn

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornetec.vpn.data.AccountDevice
import com.tornetec.vpn.data.AccountDevicesResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Purple marks the current device, green marks signed-in badges and success messages, blue marks
 * registered-only devices, and red marks errors and removal controls.
 */
private val DeviceSurface = Color(0xFF101625); private val DeviceMessageSurface = Color(0xFF151D2D); private val DeviceBorder = Color(0xFF27344D); private val DeviceMuted = Color(0xFF8894A8); private val DevicePurple = Color(0xFF9B2CFF); private val DeviceBlue = Color(0xFF00B8FF); private val DeviceGreen = Color(0xFF47E38A); private val DeviceRed = Color(0xFFFF5D72)

/**
 * Both callbacks answer asynchronously: onLoad gets a function to call with either a result or an
 * error string, and onRevoke gets a device id plus a function to call with success and a message.
 * While a revoke is pending, neither the Done button nor onDismissRequest closes the dialog.
 */
@Composable
fun TornetecDeviceManagementDialog(tvMode: Boolean = false, onDismiss: () -> Unit, onLoad: ((AccountDevicesResult?, String?) -> Unit) -> Unit, onRevoke: (String, (Boolean, String) -> Unit) -> Unit) {
    // Starts true so the spinner shows before the first refresh started by LaunchedEffect has
    // answered.
    var loading by rememberSaveable { mutableStateOf(true) }
    var maxDevices by rememberSaveable { mutableStateOf(0) }
    // Held with plain remember, so after recreation the list starts empty while the saved fields
    // keep their values, and the list returns only through the reload that LaunchedEffect starts
    // in the new composition.
    var devices by remember { mutableStateOf<List<AccountDevice>>(emptyList()) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    // Only one card shows the Cancel/Remove pair at a time, since asking on another card replaces
    // this id.
    var confirmDeviceId by rememberSaveable { mutableStateOf<String?>(null) }
    // Not saved: only the composition that sent the removal gets its answer and clears this.
    var revokingDeviceId by remember { mutableStateOf<String?>(null) }

    // Devices sort with the current one first, then signed-in ones, then by the parsed lastSeenAt
    // (LastSeenFirstComparator). On failure the previous list is kept and an error is shown, with a
    // fixed fallback when no message is given.
    fun refresh() { loading = true; error = null; message = null; onLoad { result, loadError -> loading = false; if (result != null) { devices = result.devices.sortedWith(LastSeenFirstComparator); maxDevices = result.maxDevices; confirmDeviceId = null } else error = loadError ?: "Unable to load your Tornetec devices." } }
    // The Unit key makes this run once when the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    // Clamped so that a list longer than the allowance shows 0 available rather than a negative
    // count.
    val freeSlots = (maxDevices - devices.size).coerceAtLeast(0)
    // A maxDevices of zero or less is read as no limit. For example, 3 devices with a maximum of 5
    // give "3 of 5 slots in use · 2 available", and 1 device with a maximum of 0 gives "1 device ·
    // unlimited allowance".
    val capacity = if (maxDevices <= 0) "${devices.size} device${if (devices.size == 1) "" else "s"} · unlimited allowance" else if (freeSlots == 1) "${devices.size} of $maxDevices slots in use · 1 available" else "${devices.size} of $maxDevices slots in use · $freeSlots available"
    // Refresh is disabled while loading or revoking, so the dialog's own buttons cannot start a
    // load that overlaps a pending answer.
    AlertDialog(onDismissRequest = { if (revokingDeviceId == null) onDismiss() }, confirmButton = { TextButton(onClick = onDismiss, enabled = revokingDeviceId == null) { Text("Done", fontSize = if (tvMode) 15.sp else 14.sp) } }, dismissButton = { TextButton(onClick = { refresh() }, enabled = !loading && revokingDeviceId == null) { Text("Refresh", fontSize = if (tvMode) 15.sp else 14.sp) } }, title = { Column { Text("Your devices", fontWeight = FontWeight.Bold, fontSize = if (tvMode) 25.sp else 20.sp); Text(capacity, color = DeviceMuted, fontSize = if (tvMode) 14.sp else 11.sp, fontWeight = FontWeight.Normal) } }, text = { Column(modifier = Modifier.fillMaxWidth().widthIn(max = if (tvMode) 760.dp else 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(if (tvMode) 12.dp else 9.dp)) {
        Text("Remove a device to sign it out and free its account slot. Your current device is protected from removal here.", color = DeviceMuted, fontSize = if (tvMode) 14.sp else 11.sp, lineHeight = if (tvMode) 20.sp else 16.sp)
        // The spinner appears above the existing list, because a refresh keeps the previous
        // devices until an answer arrives.
        if (loading) Row(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp); Text("Loading devices…", modifier = Modifier.padding(start = 10.dp), color = DeviceMuted, fontSize = if (tvMode) 14.sp else 12.sp) }
        error?.let { DeviceMessageCard(it, DeviceRed, tvMode) }; message?.let { DeviceMessageCard(it, DeviceGreen, tvMode) }
        // Confirming clears both message cards and marks the id as revoking. The reply clears the
        // revoking and confirming ids whatever the outcome. On success the device is filtered out
        // by id, so the capacity line updates without calling onLoad. On failure the returned
        // message is shown in the red card.
        devices.forEach { device -> val isConfirming = confirmDeviceId == device.id; val isRevoking = revokingDeviceId == device.id; DeviceCard(device, tvMode, isConfirming, isRevoking, onAskRemove = { confirmDeviceId = device.id; message = null; error = null }, onCancelRemove = { confirmDeviceId = null }, onConfirmRemove = { revokingDeviceId = device.id; error = null; message = null; onRevoke(device.id) { success, resultMessage -> revokingDeviceId = null; confirmDeviceId = null; if (success) { devices = devices.filter { it.id != device.id }; message = resultMessage } else error = resultMessage } }) }
        // Appears only after a load that succeeded with no devices; a failed load shows just the
        // error card.
        if (!loading && error == null && devices.isEmpty()) DeviceMessageCard("No active devices were returned for this account.", DeviceMuted, tvMode)
    } })
}

/**
 * The current device never gets a remove control. When confirming is true, the Remove device
 * button is replaced by Cancel and Remove, and when revoking is true, both are disabled while a
 * spinner and "Removing…" show.
 */
@Composable private fun DeviceCard(device: AccountDevice, tvMode: Boolean, confirming: Boolean, revoking: Boolean, onAskRemove: () -> Unit, onCancelRemove: () -> Unit, onConfirmRemove: () -> Unit) {
    Card(shape = RoundedCornerShape(if (tvMode) 16.dp else 13.dp), colors = CardDefaults.cardColors(containerColor = DeviceSurface), border = BorderStroke(1.dp, if (device.current) DevicePurple.copy(alpha = 0.75f) else DeviceBorder)) {
        Column(modifier = Modifier.fillMaxWidth().padding(if (tvMode) 18.dp else 14.dp)) {
            // A null or blank name falls back to the platform label, so the title and subtitle can
            // read the same. The badge shows the current device first, then signed-in, then
            // registered.
            Row(verticalAlignment = Alignment.CenterVertically) { Column(modifier = Modifier.weight(1f)) { Text(device.name?.takeIf { it.isNotBlank() } ?: device.platformLabel(tvMode), color = Color.White, fontWeight = FontWeight.Bold, fontSize = if (tvMode) 18.sp else 14.sp); Text(device.platformLabel(tvMode), color = DeviceMuted, fontSize = if (tvMode) 13.sp else 10.sp) }; if (device.current) DeviceBadge("THIS DEVICE", DevicePurple, tvMode) else if (device.signedIn) DeviceBadge("SIGNED IN", DeviceGreen, tvMode) else DeviceBadge("REGISTERED", DeviceBlue, tvMode) }
            Spacer(modifier = Modifier.height(if (tvMode) 10.dp else 7.dp)); Text(if (device.current) "Current Tornetec session · last seen ${formatDeviceTime(device.lastSeenAt)}" else if (device.signedIn) "Active account session · last seen ${formatDeviceTime(device.lastSeenAt)}" else "No active session · last seen ${formatDeviceTime(device.lastSeenAt)}", color = DeviceMuted, fontSize = if (tvMode) 13.sp else 10.sp)
            if (!device.current) { Spacer(modifier = Modifier.height(if (tvMode) 10.dp else 6.dp)); if (!confirming) TextButton(onClick = onAskRemove, enabled = !revoking) { Text("Remove device", color = DeviceRed, fontWeight = FontWeight.Bold, fontSize = if (tvMode) 15.sp else 14.sp) } else { Text("Sign this device out and free its slot?", color = DeviceRed, fontWeight = FontWeight.SemiBold, fontSize = if (tvMode) 13.sp else 10.sp); Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) { TextButton(onClick = onCancelRemove, enabled = !revoking) { Text("Cancel", color = DeviceMuted, fontSize = if (tvMode) 15.sp else 14.sp) }; TextButton(onClick = onConfirmRemove, enabled = !revoking) { if (revoking) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp); Text(if (revoking) "Removing…" else "Remove", modifier = Modifier.padding(start = if (revoking) 7.dp else 0.dp), color = DeviceRed, fontWeight = FontWeight.Bold, fontSize = if (tvMode) 15.sp else 14.sp) } } } }
        }
    }
}

@Composable private fun DeviceBadge(text: String, color: Color, tvMode: Boolean) { Surface(shape = RoundedCornerShape(8.dp), color = color.copy(alpha = 0.12f)) { Text(text, modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp), color = color, fontSize = if (tvMode) 11.sp else 9.sp, fontWeight = FontWeight.Black, letterSpacing = 0.8.sp) } }
@Composable private fun DeviceMessageCard(message: String, color: Color, tvMode: Boolean) { Card(shape = RoundedCornerShape(11.dp), colors = CardDefaults.cardColors(containerColor = DeviceMessageSurface), border = BorderStroke(1.dp, color.copy(alpha = 0.35f))) { Text(message, modifier = Modifier.fillMaxWidth().padding(if (tvMode) 14.dp else 12.dp), color = color, fontSize = if (tvMode) 14.sp else 11.sp, lineHeight = if (tvMode) 20.sp else 16.sp) } }
/**
 * Locale.ROOT lowercasing makes "TV" or "Mobile" match. An unknown platform is labelled Android TV
 * only for the current device in TV mode.
 */
private fun AccountDevice.platformLabel(tvMode: Boolean): String = when (platform.lowercase(Locale.ROOT)) { "tv" -> "Android TV"; "mobile" -> "Android phone / tablet"; else -> if (current && tvMode) "Android TV" else "Android device" }
/**
 * If parsing fails, a blank value reads "recently", and any other value is shown raw with
 * everything from the first dot dropped and T replaced by a space.
 */
private fun formatDeviceTime(value: String): String {
    val date = parseDeviceTime(value) ?: return if (value.isBlank()) "recently" else value.substringBefore('.').replace('T', ' ')
    // Clamped at zero so that a timestamp in the future reads "just now".
    val elapsedMs = (System.currentTimeMillis() - date.time).coerceAtLeast(0L)
    // Integer division truncates, so 90 minutes gives hours == 1 and "1 hour ago", and 47 hours
    // gives days == 1 and "yesterday".
    val minutes = elapsedMs / 60_000L; val hours = elapsedMs / 3_600_000L; val days = elapsedMs / 86_400_000L
    // Seven days or more falls through to an absolute date, formatted in the device's default
    // locale and time zone.
    return when {
        minutes < 1L -> "just now"
        minutes == 1L -> "1 minute ago"
        minutes < 60L -> "$minutes minutes ago"
        hours == 1L -> "1 hour ago"
        hours < 24L -> "$hours hours ago"
        days == 1L -> "yesterday"
        days < 7L -> "$days days ago"
        else -> SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(date)
    }
}

/**
 * Tries the millisecond pattern first and then the seconds-only pattern, returning the first
 * successful parse or null. A ParseException is absorbed by runCatching. Because X is in the
 * pattern, the zone comes from the string, either Z or a numeric offset, and since
 * DateFormat.parse need not consume the whole text, trailing characters are ignored.
 */
internal fun parseDeviceTime(value: String): Date? {
    if (value.isBlank()) return null
    return listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX").asSequence().mapNotNull { pattern -> runCatching { SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(value) }.getOrNull() }.firstOrNull()
}
