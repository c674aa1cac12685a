package com.tornetec.vpn

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The dark palette the dialogs and settings blocks are drawn in. */
@Composable
fun TornetecTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = SettingsPurple,
            onPrimary = Color.White,
            secondary = SettingsBlue,
            tertiary = Color(0xFF47E38A),
            error = SettingsRed,
            background = Color(0xFF0A0F1A),
            onBackground = Color.White,
            surface = SettingsSurface,
            onSurface = Color.White,
            surfaceVariant = Color(0xFF151D2D),
            onSurfaceVariant = SettingsMuted,
            outline = SettingsBorder,
        ),
        content = content,
    )
}
