/*
 * Shared pieces for full-screen overlay panels: a modal layer, a header with a centred title and a
 * close button, and a tinted glyph loaded by name. FullScreenLayer fills the screen and sends the
 * system back press to the caller's close callback. It also swallows taps, so nothing behind it
 * gets them. Callers keep the open or closed state and pass the same close to the layer and the
 * header, so back and the button act alike.
 */
package com.gardero.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun FullScreenLayer(close: () -> Unit, content: @Composable () -> Unit) {
    // While this layer is composed, a back press calls close in place of the default back action.
    BackHandler(onBack = close)
    Box(
        Modifier
            .fillMaxSize()
            // 任何浮层都是真正模态的：吞掉触摸，不让它落到背后的 K 线上。
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            ),
    ) {
        content()
    }
}

@Composable
internal fun PanelHeader(title: String, close: () -> Unit) {
    val colors = LocalShellColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This balances the close button on the right, so the weight-1 title stays centred across
        // the row when that button is also 44dp wide.
        Spacer(Modifier.size(44.dp))
        Text(
            title,
            Modifier.weight(1f),
            color = colors.primary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        CircleButton(Icons.Filled.Close, "关闭", onClick = close)
    }
}

@Composable
internal fun DrawingGlyph(name: String, tint: Color, size: Dp = 30.dp) {
    val context = LocalContext.current
    // Keyed on name alone, so each name loads once; the tint is applied at draw time and needs no
    // reload.
    val bitmap = remember(name) { DrawingGlyphs.load(context, name) }
    // When load returns null nothing is drawn, and the glyph takes up no space.
    bitmap?.let {
        Image(
            bitmap = it,
            contentDescription = null,
            modifier = Modifier.size(size),
            colorFilter = ColorFilter.tint(tint),
        )
    }
}
