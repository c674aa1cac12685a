/*
 * Hosts the app's Compose UI inside TornetecTheme, drawn edge to edge, and on a fresh start
 * launches the automatic update check in the background.
 */
package com.tornetec.vpn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.tornetec.vpn.update.TornetecAutoUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TornetecTheme {
                TornetecApp()
            }
        }
        // The automatic update check runs once per start of the app, not on a configuration change.
        if (savedInstanceState == null) {
            // Runs on the IO dispatcher, off the main thread, and lifecycleScope cancels it if the
            // activity is destroyed first.
            lifecycleScope.launch(Dispatchers.IO) { TornetecAutoUpdater(applicationContext).run(this@MainActivity) }
        }
    }
}
