package com.tornetec.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the app draws behind the system bars from its first frame.
        enableEdgeToEdge()
        setContent {
            TornetecTheme {
                TornetecApp()
            }
        }
    }
}
