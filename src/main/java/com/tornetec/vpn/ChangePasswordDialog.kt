/*
 * Shows a Compose dialog that collects the current password and a new password typed twice, checks
 * them locally, and passes the pair to the caller's onChangePassword along with a completion
 * callback. Local state moves the dialog through three phases: editing, submitting and succeeded.
 * While submitting, the fields and Cancel are disabled, outside dismissal is ignored and a spinner
 * is shown. The caller must call onComplete to leave the submitting phase. On success the fields
 * are hidden and only the result message and a Done button remain.
 */
package com.tornetec.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * tvMode changes only text sizes, spacing and maximum width, not behavior.
 */
@Composable
fun TornetecChangePasswordDialog(
    tvMode: Boolean = false,
    onDismiss: () -> Unit,
    onChangePassword: (currentPassword: String, newPassword: String, onComplete: (success: Boolean, message: String) -> Unit) -> Unit
) {
    // rememberSaveable keeps typed values and dialog state across configuration changes. submitting
    // is not saved: only the composition that sent the change gets its answer and clears it.
    var currentPassword by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var resultMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var succeeded by rememberSaveable { mutableStateOf(false) }
    // Returns null while any field is blank, so no error shows until all three are filled. The
    // checks run in order and the first failure wins. For example, new "abc" with confirm "abd"
    // shows only the length error. Length counts UTF-16 chars, not code points.
    val validationMessage = when {
        currentPassword.isBlank() || newPassword.isBlank() || confirmPassword.isBlank() -> null
        newPassword.length < 8 -> "New password must be at least 8 characters"
        newPassword != confirmPassword -> "New passwords do not match"
        newPassword == currentPassword -> "New password must be different from your current password"
        else -> null
    }
    // The blank checks are repeated because validationMessage is also null for blank fields, so
    // null alone does not mean the input is valid. succeeded blocks a second submission after a
    // change has gone through.
    val canSubmit = !submitting &&
        !succeeded &&
        currentPassword.isNotBlank() &&
        newPassword.isNotBlank() &&
        confirmPassword.isNotBlank() &&
        validationMessage == null

    // Ignoring dismiss requests while submitting keeps the completion callback from writing into a
    // dialog the caller has already closed.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        title = {
            Text(
                text = if (succeeded) "Password changed" else "Change password",
                fontSize = if (tvMode) 24.sp else 20.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = if (tvMode) 620.dp else 460.dp),
                verticalArrangement = Arrangement.spacedBy(if (tvMode) 12.dp else 9.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // After success the inputs are removed, so only the result message is left in the
                // body.
                if (!succeeded) {
                    Text(
                        text = "Verify your current password, then choose a new password with at least 8 characters.",
                        fontSize = if (tvMode) 15.sp else 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = "For security, changing your password signs out other active Tornetec sessions. This device stays signed in.",
                        fontSize = if (tvMode) 14.sp else 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Each field's onValueChange clears resultMessage, so a server error shown for
                    // the last attempt gives way to live validation as soon as the user edits any
                    // field.
                    OutlinedTextField(
                        value = currentPassword,
                        onValueChange = {
                            currentPassword = it
                            resultMessage = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting,
                        singleLine = true,
                        label = { Text("Current password") },
                        visualTransformation = PasswordVisualTransformation()
                    )
                    OutlinedTextField(
                        value = newPassword,
                        onValueChange = {
                            newPassword = it
                            resultMessage = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting,
                        singleLine = true,
                        label = { Text("New password") },
                        visualTransformation = PasswordVisualTransformation()
                    )
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = {
                            confirmPassword = it
                            resultMessage = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting,
                        singleLine = true,
                        label = { Text("Confirm new password") },
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
                // A server result takes precedence over local validation. Because editing clears
                // the result, the validation text returns on the next keystroke.
                val message = resultMessage ?: validationMessage
                if (message != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = message,
                        fontSize = if (tvMode) 15.sp else 12.sp,
                        color = if (succeeded) {
                            MaterialTheme.colorScheme.tertiary
                        } else {
                            MaterialTheme.colorScheme.error
                        }
                    )
                }
            }
        },
        confirmButton = {
            if (succeeded) {
                // Done only calls onDismiss. The dialog does not reset its own state, so the
                // caller decides whether it is shown again.
                TextButton(onClick = onDismiss) {
                    Text("Done", fontSize = if (tvMode) 15.sp else 14.sp)
                }
            } else {
                // submitting is set before the call, so the button disables at once and double
                // taps do not send twice. If the caller never calls onComplete, the dialog stays
                // in the submitting state and cannot be dismissed.
                TextButton(
                    onClick = {
                        submitting = true
                        resultMessage = null
                        onChangePassword(currentPassword, newPassword) { success, message ->
                            submitting = false
                            succeeded = success
                            resultMessage = message
                            if (success) {
                                currentPassword = ""
                                newPassword = ""
                                confirmPassword = ""
                            }
                        }
                    },
                    enabled = canSubmit
                ) {
                    // The spinner appears to the left of the label only while a change is in
                    // progress.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        if (submitting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp
                            )
                        }
                        Text(
                            text = if (submitting) "Changing…" else "Change password",
                            fontSize = if (tvMode) 15.sp else 14.sp
                        )
                    }
                }
            }
        },
        dismissButton = {
            if (!succeeded) {
                // Cancel is hidden once the change has succeeded, leaving Done as the only way
                // out. While submitting it is disabled, for the same reason outside dismissal is
                // ignored.
                TextButton(onClick = onDismiss, enabled = !submitting) {
                    Text("Cancel", fontSize = if (tvMode) 15.sp else 14.sp)
                }
            }
        }
    )
}
