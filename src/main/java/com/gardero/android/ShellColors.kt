/*
 * Holds the six Compose colors that make up one shell color scheme.
 */
package com.gardero.android

import androidx.compose.ui.graphics.Color

data class ShellColors(
    val background: Color,
    val secondaryBackground: Color,
    val primary: Color,
    val secondary: Color,
    val separator: Color,
    val accent: Color,
)
