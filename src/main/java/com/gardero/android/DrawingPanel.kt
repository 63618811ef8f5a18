/*
 * Draws a modal bottom sheet whose height is an animated target minus a live drag offset. The
 * handle's gesture detector writes the remembered drag and expanded values, and the sheet's height
 * modifier reads them. Closing is left to the caller's close callback, which runs on back press, a
 * backdrop tap or a long downward drag.
 */
package com.gardero.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val FAVORITES = "\u6536\u85cf"
private const val TOOLS = "\u5de5\u5177"

// Bottom sheet over a dimmed backdrop; its height animates and follows drags on the handle.
@Composable fun PanelSheet(close: () -> Unit, fraction: Float = 0.665f, content: @Composable ColumnScope.() -> Unit) {
    // expanded picks between the two target heights, and drag holds the current handle drag in raw
    // pixels, positive downward.
    val colors = LocalShellColors.current; val density = LocalDensity.current; var expanded by remember { mutableStateOf(false) }; var drag by remember { mutableStateOf(0f) }
    // The system back gesture closes the sheet just as a backdrop tap does.
    BackHandler(onBack = close)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // With a maxHeight of 800dp, the default fraction gives 532dp, and expanded gives 760dp,
        // which leaves 40dp of backdrop visible.
        val targetHeight = if (expanded) maxHeight - 40.dp else maxHeight * fraction
        val sheetHeight by animateDpAsState(targetHeight, label = "sheet")
        // A null indication means no ripple, and any tap outside the sheet calls close.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(0.25f)).clickable(remember { MutableInteractionSource() }, null, onClick = close))
        // Dragging 100dp down from 532dp gives 432dp, and the height never drops below 120dp. The
        // empty clickable takes taps on the sheet so they never reach the backdrop.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height((sheetHeight - with(density) { drag.toDp() }).coerceAtLeast(120.dp)).clip(RoundedCornerShape(topStart = 36.dp, topEnd = 36.dp)).background(colors.background).clickable(remember { MutableInteractionSource() }, null) {} .navigationBarsPadding().imePadding()
        ) {
            // Drag handle: pulling down far enough closes the sheet, pulling up expands it
            Box(Modifier.fillMaxWidth().height(14.dp).pointerInput(Unit) { val threshold = with(density) { 70.dp.toPx() }; detectDragGestures(onDragEnd = { if (drag > threshold) close() else if (drag < -threshold) expanded = true; drag = 0f }, onDrag = { _, amount -> drag += amount.y }) }, contentAlignment = Alignment.Center) { Box(Modifier.size(36.dp, 5.dp).clip(CircleShape).background(colors.secondary.copy(0.5f))) }
            // Caller content sits below the handle, inside the system bar and keyboard padding.
            content()
        }
    }
}

/*
 * Shared pieces for full-screen overlay panels: a modal layer, a header with a centred title and a
 * close button, and a tinted glyph loaded by name. FullScreenLayer fills the screen and sends the
 * system back press to the caller's close callback. It also swallows taps, so nothing behind it
 * gets them. Callers keep the open or closed state and pass the same close to the layer and the
 * header, so back and the button act alike.
 */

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
