/*
 * Builds the Compose settings screen, whose content switches between a root list and three
 * sub-pages held in a saveable page value. The root page shows one card per non-root SettingsPage
 * entry, and tapping a card sets the page; the back button returns to ROOT or calls onClose. The
 * sub-pages read and write through TornetecViewModel. Preferences changes the auto-connect mode
 * and session memory. The account page opens password, device and sign-out dialogs driven by local
 * saveable flags. The about page launches runUpdateCheck in the composition's coroutine scope.
 */
package com.tornetec.vpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tornetec.vpn.data.AutoConnectMode
import kotlinx.coroutines.launch

/**
 * ROOT must stay first because the root page drops the first entry to list the rest, and each
 * entry's name doubles as its page title.
 */
internal enum class SettingsPage { ROOT, PREFERENCES, ACCOUNT, ABOUT }

/**
 * Shared palette for all the settings pages, given as ARGB hex values.
 */
internal val SettingsPurple = Color(0xFF9B2CFF)
internal val SettingsMuted = Color(0xFF8894A8)
internal val SettingsBlue = Color(0xFF00B8FF)
internal val SettingsRed = Color(0xFFFF5D72)
internal val SettingsSurface = Color(0xFF101625)
internal val SettingsBorder = Color(0xFF27344D)

/** The settings screen: ROOT lists the pages; back goes from a page to ROOT and from ROOT out. */
@Composable
internal fun TornetecSettingsScreen(viewModel: TornetecViewModel, onClose: () -> Unit) {
    // rememberSaveable keeps the open page across activity recreation, because an enum value can
    // be saved in the state bundle.
    var page by rememberSaveable { mutableStateOf(SettingsPage.ROOT) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back steps from any sub-page to ROOT; only on ROOT does it leave the screen through
            // onClose.
            TextButton(onClick = { if (page == SettingsPage.ROOT) onClose() else page = SettingsPage.ROOT }) {
                SettingsScreenBlocks.backIcon(this)
                Text("Back", color = Color.White)
            }
            Text(if (page == SettingsPage.ROOT) "Settings" else page.title, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White)
        }
        // A view-model error appears above every page, and dismissing its card calls clearError.
        viewModel.uiState.error?.let { ErrorCard(it, viewModel::clearError) }
        when (page) {
            // drop(1) skips ROOT, so the root page lists PREFERENCES, ACCOUNT and ABOUT in
            // declaration order.
            SettingsPage.ROOT -> SettingsPage.entries.drop(1).forEach { target ->
                SettingsCard { TextButton(onClick = { page = target }, modifier = Modifier.fillMaxWidth()) { Text(target.title, color = Color.White) } }
            }
            SettingsPage.PREFERENCES -> PreferencesPage(viewModel)
            SettingsPage.ACCOUNT -> AccountPage(viewModel)
            SettingsPage.ABOUT -> AboutPage()
        }
    }
}

/**
 * Derives a page title from the enum name; for example, PREFERENCES becomes "Preferences".
 */
private val SettingsPage.title: String get() = name.lowercase().replaceFirstChar { it.uppercase() }

/**
 * Card wrapper used by every page; it gives its content a full-width padded column with the shared
 * surface and border colors.
 */
@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = SettingsSurface), border = BorderStroke(1.dp, SettingsBorder)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), content = content)
    }
}

@Composable
private fun PreferencesPage(viewModel: TornetecViewModel) {
    val context = LocalContext.current
    // This local copy is seeded once from localStore; the switch updates both the store and the
    // copy, so the UI shows the change without reading the store again.
    var rememberSession by remember { mutableStateOf(viewModel.localStore.rememberSession) }
    SettingsCard {
        Text("Auto-connect", color = SettingsPurple, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Both the row and its radio button call setAutoConnectMode, but the selection is read
        // back from uiState, so the mark only moves once the view model publishes the new mode.
        listOf(AutoConnectMode.OFF to "Off", AutoConnectMode.QUICK_CONNECT to "Quick connect", AutoConnectMode.LAST_SELECTED to "Last selected location").forEach { (mode, label) ->
            Row(Modifier.fillMaxWidth().clickable { viewModel.setAutoConnectMode(mode) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = viewModel.uiState.autoConnectMode == mode, onClick = { viewModel.setAutoConnectMode(mode) })
                Text(label, color = Color.White, fontSize = 13.sp)
            }
        }
    }
    SettingsCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Remember session", color = Color.White, fontSize = 13.sp)
                Text("Stay signed in when the app restarts", color = SettingsMuted, fontSize = 11.sp)
            }
            // Writes to the store first, then updates the local state that drives the switch.
            Switch(checked = rememberSession, onCheckedChange = {
                viewModel.localStore.setRememberSession(it)
                rememberSession = it
            })
        }
    }
    // Opens the system details page for this app, addressed by a package URI built from the app's
    // own package name.
    OutlinedButton(onClick = {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
    }) { Text("System app settings") }
    SettingsCard { SettingsScreenBlocks.androidProtectionNotice(this) }
    SettingsCard { SettingsScreenBlocks.backgroundOperationNotice(this) }
}

@Composable
private fun AccountPage(viewModel: TornetecViewModel) {
    val state = viewModel.uiState
    // The dialog flags are saveable, so an open dialog stays open when the activity is recreated.
    var changingPassword by rememberSaveable { mutableStateOf(false) }
    var managingDevices by rememberSaveable { mutableStateOf(false) }
    var confirmingSignOut by rememberSaveable { mutableStateOf(false) }
    SettingsCard {
        Text(state.user?.username.orEmpty(), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("Subscription expires ${state.user?.expiresAt.orEmpty()}", color = SettingsMuted, fontSize = 12.sp)
        Text("Device limit: ${state.user?.maxDevices ?: 0}", color = SettingsMuted, fontSize = 12.sp)
    }
    // While uiState.loading is true, a refreshing notice shows, and Refresh and Sign out are
    // disabled.
    if (state.loading) SettingsCard { SettingsScreenBlocks.refreshingAccount(this) }
    OutlinedButton(onClick = viewModel::refresh, enabled = !state.loading) { Text("Refresh account") }
    OutlinedButton(onClick = { changingPassword = true }) { Text("Change password") }
    OutlinedButton(onClick = { managingDevices = true }) { Text("Manage devices") }
    OutlinedButton(onClick = { confirmingSignOut = true }, enabled = !state.loading) { Text("Sign out", color = SettingsRed) }

    if (changingPassword) {
        // The dialog's completion callback gets the result of changePassword, with a null message
        // turned into an empty string.
        TornetecChangePasswordDialog(onDismiss = { changingPassword = false }, onChangePassword = { current, new, onComplete ->
            viewModel.changePassword(current, new) { success, message -> onComplete(success, message.orEmpty()) }
        })
    }
    if (managingDevices) {
        // Devices are loaded through loadDevices; revoke results are passed on the same way as
        // password results, with null messages turned into empty strings.
        TornetecDeviceManagementDialog(
            onDismiss = { managingDevices = false },
            onLoad = viewModel::loadDevices,
            onRevoke = { id, onComplete -> viewModel.revokeDevice(id) { success, message -> onComplete(success, message.orEmpty()) } },
        )
    }
    // Sign-out requires confirmation, and confirming closes the dialog before calling logout.
    if (confirmingSignOut) {
        AlertDialog(
            onDismissRequest = { confirmingSignOut = false },
            title = { Text("Sign out of Tornetec VPN?") },
            text = { Text("The VPN disconnects and this device's session is signed out.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmingSignOut = false
                    viewModel.logout()
                }, content = SettingsScreenBlocks.signOutLabel)
            },
            dismissButton = { TextButton(onClick = { confirmingSignOut = false }, content = SettingsScreenBlocks.cancelLabel) },
        )
    }
}

@Composable
private fun AboutPage() {
    // The cast throws a ClassCastException if the composition's context is not an Activity, which
    // runUpdateCheck requires.
    val activity = LocalContext.current as Activity
    val scope = rememberCoroutineScope()
    // These use plain remember, so the status text and busy flag reset whenever the About page
    // leaves composition, for example after going back to ROOT.
    val updateStatus = remember { mutableStateOf("") }
    val checkingForUpdates = remember { mutableStateOf(false) }
    SettingsCard { SettingsScreenBlocks.aboutHeader(this) }
    // The flag is set before launching so the button disables at once, and runUpdateCheck clears
    // it; leaving the page cancels the scope and with it any check still running.
    OutlinedButton(onClick = {
        checkingForUpdates.value = true
        scope.launch { runUpdateCheck(activity, updateStatus, checkingForUpdates) }
    }, enabled = !checkingForUpdates.value) {
        if (checkingForUpdates.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("Check for updates")
    }
    // The status line appears only after a check has written a non-empty message.
    if (updateStatus.value.isNotEmpty()) Text(updateStatus.value, color = SettingsMuted, fontSize = 12.sp)
}
