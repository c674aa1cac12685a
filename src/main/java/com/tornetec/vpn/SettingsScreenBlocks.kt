/*
 * Holds reusable settings-screen content as stored composable lambdas rather than composable
 * functions, each typed with a ColumnScope or RowScope receiver so callers can pass it straight
 * into a matching content slot. Because the values live in an object and capture nothing, every
 * call site receives the same lambda instance. Blocks draw their colours from the shared
 * SettingsPurple, SettingsMuted, SettingsBlue and SettingsRed values. No block holds state or
 * needs any call order.
 */
package com.tornetec.vpn

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared, capture-free composable blocks used by the settings screen. */
internal object SettingsScreenBlocks {
    /**
     * With a ColumnScope receiver the three texts stack in the caller's column, and the gaps come
     * from top padding of 7 and 8 dp rather than spacers, while font sizes step down from 12 to 11
     * to 10 sp.
     */
    internal val androidProtectionNotice: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Android-managed protection",
            color = SettingsPurple,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "For the strongest protection, enable Always-on VPN and Block connections without VPN in Android's VPN settings.",
            modifier = Modifier.padding(top = 7.dp),
            color = SettingsMuted,
            fontSize = 11.sp
        )

        Text(
            text = "Because Tornetec retrieves OpenVPN profiles and credentials only when needed, after a reboot you may need to open the app so it can restore your account and reconnect.",
            modifier = Modifier.padding(top = 8.dp),
            color = SettingsMuted,
            fontSize = 10.sp
        )
    }

    /**
     * Follows the same heading-and-body layout as the protection notice, but the heading uses
     * SettingsBlue and both body texts share 10 sp with a 7 dp top gap.
     */
    internal val backgroundOperationNotice: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "VPN background operation",
            color = SettingsBlue,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "Android requires an ongoing notification while a VPN service is active. Device battery or background restrictions can also affect apps that need to stay available for long-running connections.",
            modifier = Modifier.padding(top = 7.dp),
            color = SettingsMuted,
            fontSize = 10.sp
        )

        Text(
            text = "If your phone aggressively restricts background apps, use System app settings above to review the controls Android exposes for Tornetec.",
            modifier = Modifier.padding(top = 7.dp),
            color = SettingsMuted,
            fontSize = 10.sp
        )
    }

    /**
     * Emits one row into the caller's column so the spinner and label sit side by side, centred on
     * each other vertically.
     */
    internal val refreshingAccount: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // No progress value is passed, so the indicator spins indeterminately; the 2 dp stroke
            // keeps it light at this 20 dp size.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = SettingsPurple,
                strokeWidth = 2.dp
            )

            // Fixed 12 dp horizontal gap between spinner and label.
            Spacer(modifier = Modifier.width(12.dp))

            // The escape is the single ellipsis character, not three dots.
            Text(
                text = "Refreshing account\u2026",
                color = SettingsMuted,
                fontSize = 12.sp
            )
        }
    }

    /**
     * The RowScope receiver lets this label fill slots typed as RowScope content, such as Material
     * button content.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = SettingsMuted
        )
    }

    /**
     * Red bold text marks the sign-out action apart from the muted cancel label.
     */
    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Sign out",
            color = SettingsRed,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Only the logo and version are centred by the inner full-width column; the tagline and
     * description after it go into the caller's column and follow its alignment.
     */
    internal val aboutHeader: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Width is fixed at 220 dp, and ContentScale.Fit keeps the drawable's aspect ratio
            // within those bounds.
            Image(
                painter = painterResource(R.drawable.tornetec_horizontal_logo),
                contentDescription = "Tornetec VPN",
                modifier = Modifier.width(220.dp),
                contentScale = ContentScale.Fit
            )

            Spacer(modifier = Modifier.height(7.dp))

            Text(
                text = "Version 0.9.19",
                color = SettingsMuted,
                fontSize = 11.sp
            )
        }

        Spacer(modifier = Modifier.height(14.dp))

        Text(
            text = "Private. Secure. Unlimited.",
            color = SettingsPurple,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = "Tornetec VPN for Android uses the device's native VPN permission model with the OpenVPN engine integrated into the app.",
            modifier = Modifier.padding(top = 7.dp),
            color = SettingsMuted,
            fontSize = 10.sp
        )
    }

    /**
     * The white tint replaces the drawable's own colours, and the content description gives the
     * icon an accessible label.
     */
    internal val backIcon: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "Back",
            modifier = Modifier.size(25.dp),
            tint = Color.White
        )
    }
}
