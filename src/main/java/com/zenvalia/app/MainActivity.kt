/*
 * Android entry point that installs the Compose UI, rendering ZenvaliaApp inside ZenvaliaTheme on
 * a full-screen Cream surface.
 */
package com.zenvalia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ZenvaliaTheme {
                // The Surface fills the whole window, so the Cream background shows behind
                // whatever ZenvaliaApp draws.
                Surface(modifier = Modifier.fillMaxSize(), color = Cream) {
                    ZenvaliaApp()
                }
            }
        }
    }
}
