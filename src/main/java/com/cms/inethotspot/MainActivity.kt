/*
 * Launches the app's Compose UI: on creation it enables edge-to-edge drawing, then renders
 * MainScreen inside INetHotspotTheme so the screen inherits that theme.
 */
package com.cms.inethotspot

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.cms.inethotspot.ui.theme.INetHotspotTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            INetHotspotTheme {
                MainScreen()
            }
        }
    }
}
