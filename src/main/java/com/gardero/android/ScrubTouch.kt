/*
 * Runs one touch gesture: a release within 220 ms reports a tap, while a longer hold starts a
 * vertical scrub. During a scrub the callbacks get begin, then offsets in dp from the down point,
 * then an end flag that is true only when the pointer disappears without lifting.
 */
package com.gardero.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density

internal class ScrubTouch(
    private val periodWidth: Float,
    private val haptics: HapticFeedback,
    private val tapState: State<(ScrubKind) -> Unit>,
    private val beginState: State<(ScrubKind) -> Unit>,
    private val density: Density,
    private val moveState: State<(Double) -> Boolean>,
    private val endState: State<(Boolean) -> Unit>,
) {
    suspend fun AwaitPointerEventScope.scrub() {
        val down = awaitFirstDown(requireUnconsumed = false)
        // The rightmost periodWidth pixels select RESOLUTION: with width 1000 and periodWidth 120,
        // any x below 880 is SYMBOL.
        val kind = if (down.position.x < size.width - periodWidth) ScrubKind.SYMBOL else ScrubKind.RESOLUTION
        var released = false
        // A release within 220 ms counts as a tap; otherwise the touch becomes a scrub.
        val tap = withTimeoutOrNull(220L) {
            val up = waitForUpOrCancellation()
            released = true
            up
        }
        // A release that was cancelled or consumed yields a null tap, so the gesture ends without
        // any callback.
        if (released) {
            if (tap != null) tapState.value(kind)
            return
        }
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        beginState.value(kind)
        // Converts pixels to dp: 60 px at density 3 gives 20.0.
        val toValue = { y: Float -> (y / this@ScrubTouch.density.density).toDouble() }
        moveState.value(toValue(0f))
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            val value = toValue(change.position.y - down.position.y)
            change.consume()
            if (!change.pressed) {
                moveState.value(value)
                endState.value(false)
                return
            }
            // A true return from the move callback marks a step that earns a haptic tick.
            if (moveState.value(value)) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        endState.value(true)
    }

}
