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
            primary = Color(0xFF9B2CFF),
            onPrimary = Color.White,
            secondary = Color(0xFF00B8FF),
            tertiary = Color(0xFF47E38A),
            error = Color(0xFFFF5D72),
            background = Color(0xFF0A0F1A),
            onBackground = Color.White,
            surface = Color(0xFF101625),
            onSurface = Color.White,
            surfaceVariant = Color(0xFF151D2D),
            onSurfaceVariant = Color(0xFF8894A8),
            outline = Color(0xFF27344D),
        ),
        content = content,
    )
}
