/*
 * Holds the six Compose colors that make up one shell color scheme, the light and dark schemes,
 * and LocalShellColors, through which MainScreen hands the current scheme to every panel.
 */
package com.gardero.android

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

data class ShellColors(
    val background: Color,
    val secondaryBackground: Color,
    val primary: Color,
    val secondary: Color,
    val separator: Color,
    val accent: Color,
) {
    /** The names the account and sheet files read, each one of the six colors above. */
    val secondaryText: Color get() = secondary
    val tertiaryText: Color get() = secondary.copy(alpha = 0.6f)
    val groupedBackground: Color get() = secondaryBackground

    companion object {
        val light = ShellColors(Color.White, Color(0xFFF2F2F7), Color(0xFF111114), Color(0xFF8A8A8E), Color(0xFFD1D1D6), Color(0xFF007AFF))
        val dark = ShellColors(Color.Black, Color(0xFF1C1C1E), Color(0xFFF2F2F7), Color(0xFF8D8D93), Color(0xFF38383A), Color(0xFF0A84FF))
    }
}

/** The scheme MainScreen picks from the chart's theme; light where nothing provides one. */
internal val LocalShellColors = staticCompositionLocalOf { ShellColors.light }
