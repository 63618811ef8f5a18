/*
 * Wraps a row's content so that a horizontal drag toward the start edge slides it aside and
 * reveals a strip of tappable action buttons behind it. The drag moves one Animatable offset,
 * clamped between fully closed (0) and fully open (minus the strip width). On release, settle
 * either snaps the row open or closed and records or clears this row's token in the shared
 * OpenSwipeRow.key. Every open row watches that key and closes itself when another row claims it,
 * so at most one row stays open.
 */
package com.gardero.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun SwipeActionsRow(
    actions: List<SwipeAction>,
    swipeEnabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // With swiping off or no actions, the content is shown bare and none of the state below is
    // created.
    if (!swipeEnabled || actions.isEmpty()) {
        content()
        return
    }

    val density = LocalDensity.current
    val actionWidth = 78.dp
    // Each action is 78dp wide, so three actions give 234dp, which is 702px at density 3.
    val revealWidthPx = with(density) { (actionWidth.value * actions.size).dp.toPx() }
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // A fresh object per row, compared by reference (===) only, so it identifies this row in the
    // shared key.
    val ownerToken = remember { Any() }

    // Close this row when another row becomes the open one.
    LaunchedEffect(OpenSwipeRow.key) {
        if (OpenSwipeRow.key !== ownerToken && offset.value != 0f) {
            offset.animateTo(0f, tween(180))
        }
    }

    // Claims the key when opening, which triggers the effect above in every other row. When
    // closing, it clears the key only if this row holds it, so it cannot wipe another row's claim.
    fun settle(open: Boolean) {
        if (open) {
            OpenSwipeRow.key = ownerToken
        } else if (OpenSwipeRow.key === ownerToken) {
            OpenSwipeRow.key = null
        }
        scope.launch {
            offset.animateTo(if (open) -revealWidthPx else 0f, tween(180))
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clipToBounds()
    ) {
        // Hidden behind a closed row, the buttons are left out of the semantics, so only an open
        // row's actions can be found and tapped.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .then(if (offset.value == 0f) Modifier.clearAndSetSemantics {} else Modifier),
            verticalAlignment = Alignment.Top
        ) {
            // Reversed and aligned to the end, so for actions A, B, C the strip reads C, B, A and
            // the first action sits at the edge.
            actions.asReversed().forEach { action ->
                Box(
                    modifier = Modifier
                        .width(actionWidth)
                        .fillMaxHeight()
                        .background(action.color)
                        .clickable {
                            // The row starts closing before the action runs.
                            settle(false)
                            action.run()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = action.title,
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // Each drag delta is clamped into [-revealWidthPx, 0]. At 702px, a -50px delta from -680
        // lands on -702, and dragging right from 0 stays at 0.
        val dragState = rememberDraggableState { delta ->
            scope.launch {
                offset.snapTo((offset.value + delta).coerceIn(-revealWidthPx, 0f))
            }
        }

        // Declared after the action strip, so this layer draws over it and covers it until it is
        // offset.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    onDragStopped = { velocity ->
                        settle(
                            offset.value < -revealWidthPx / 2 || velocity < -1200f
                        )
                    }
                )
        ) {
            content()
            // While the row is open, a tap on the content closes it.
            if (offset.value != 0f) {
                // Drawn above the content, so while open it catches taps meant for the content;
                // indication is null, so no ripple shows.
                val closeInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clickable(
                            interactionSource = closeInteraction,
                            indication = null,
                            onClick = { settle(false) }
                        )
                )
            }
        }
    }
}
