/*
 * Three shared colours and a light Material 3 scheme built from them: Sage as primary and
 * secondary container, Cream as background, surface and the text on that container, wrapped around
 * any content.
 */
package com.zenvalia.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Cream = Color(0xFFF7F1E6)
val Sage = Color(0xFF5E7A5A)
val Soft = Color(0xFFE4DFD6)

@Composable
fun ZenvaliaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Sage, background = Cream, surface = Cream, secondaryContainer = Sage, onSecondaryContainer = Cream),
        content = content,
    )
}
