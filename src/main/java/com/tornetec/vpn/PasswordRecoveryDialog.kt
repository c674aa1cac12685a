/*
 * Shows a modal dialog that collects a recovery email, sends a password reset request through the
 * API on a coroutine, and then switches to a confirmation view. Compose state drives everything:
 * the email text, a loading flag, a success flag and an optional error message. The send button
 * sets loading and clears the error, then sets either success or error, and finally clears
 * loading. While loading, editing, cancelling and dismissing are blocked, and success replaces the
 * form with fixed text and a Done button.
 */
package com.tornetec.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.tornetec.vpn.data.TornetecApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PasswordRecoveryDialog(
    onDismiss: () -> Unit,
) {
    // Remembered so one client is built when the dialog enters composition, not on every
    // recomposition.
    val api = remember { TornetecApi(BuildConfig.API_BASE_URL) }
    // This scope is cancelled when the dialog leaves composition, which cancels any request still
    // running; that is why the send handler rethrows CancellationException.
    val scope = rememberCoroutineScope()
    // Saveable, so the typed address survives configuration changes.
    var email by rememberSaveable { mutableStateOf("") }
    // Not saved: the request ends with the screen, so a restored screen must not wait for it.
    var loading by remember { mutableStateOf(false) }
    // Success and error are saved as well, so a recreated dialog shows the same result instead of
    // the empty form.
    var success by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    val normalizedEmail = email.trim()
    // A loose check, not full validation, applied to the trimmed text: "a@b" passes (length 3,
    // inner '@'), "ab" fails on length, and "@b.c" fails because it starts with '@'.
    val emailIsPlausible = normalizedEmail.length in 3..254 &&
        normalizedEmail.contains('@') &&
        !normalizedEmail.startsWith('@') &&
        !normalizedEmail.endsWith('@')

    // Back presses and outside taps are ignored while a request runs, so the dialog cannot vanish
    // mid-request.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = {
            Text(
                if (success) "Check your email" else "Forgot your password?",
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (success) {
                    Text(
                        RECOVERY_SUCCESS_MESSAGE,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Reset links expire after 30 minutes and can only be used once.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Text(
                        "Enter the recovery email linked to your Tornetec VPN account. We’ll send a one-time password reset link.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Each edit clears the error, so a stale message disappears as soon as the
                    // input changes.
                    OutlinedTextField(
                        value = email,
                        onValueChange = {
                            email = it
                            error = null
                        },
                        enabled = !loading,
                        label = { Text("Recovery email") },
                        leadingIcon = { Icon(Icons.Default.Email, null) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                    error?.let {
                        Spacer(Modifier.height(10.dp))
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "For privacy, Tornetec won’t reveal whether an email address is registered.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            if (success) {
                TextButton(onDismiss) { Text("Done") }
            } else {
                // Disabled while loading, which prevents a second request from being launched by
                // repeated taps.
                TextButton(
                    enabled = !loading && emailIsPlausible,
                    onClick = {
                        scope.launch {
                            loading = true
                            error = null
                            try {
                                // Sends the trimmed address, the same text that passed the
                                // plausibility check.
                                api.requestPasswordReset(email.trim())
                                success = true
                            } catch (exception: CancellationException) {
                                // The screen went away, which is not a failure to show.
                                throw exception
                            } catch (exception: Exception) {
                                // A null or blank exception message falls back to a generic line,
                                // so the error slot is never empty text.
                                error = exception.message?.takeIf { it.isNotBlank() }
                                    ?: "Password recovery is temporarily unavailable."
                            } finally {
                                // Runs on success, failure and cancellation alike, so the button
                                // and field are always re-enabled.
                                loading = false
                            }
                        }
                    },
                ) {
                    // The spinner replaces the label inside the button while the request is in
                    // flight.
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("Send reset link")
                    }
                }
            }
        },
        dismissButton = {
            if (!success) {
                // Hidden after success, where Done is the only way to close.
                TextButton(onDismiss, enabled = !loading) { Text("Cancel") }
            }
        },
    )
}

/**
 * Worded so it never confirms whether an account exists, matching the privacy note shown with the
 * form.
 */
private const val RECOVERY_SUCCESS_MESSAGE =
    "If an account matches that email address, a password reset link has been sent. Check your inbox and follow the secure link to choose a new password."
