/*
 * Small pieces shared by the main screen and the panels over it: the frosted "glass" surface and
 * the round icon button drawn on it.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A light shadow, then the shape filled with the translucent secondary background and a hairline. */
internal fun Modifier.glass(shape: Shape, colors: ShellColors): Modifier = this
    .shadow(6.dp, shape)
    .clip(shape)
    .background(colors.secondaryBackground.copy(alpha = 0.92f))
    .border(0.5.dp, colors.separator.copy(alpha = 0.6f), shape)

/**
 * A 40 dp glass circle holding [icon]; [description] is what accessibility reads. [iconOffsetY]
 * moves the drawn circle down from where the layout puts it.
 */
@Composable
internal fun CircleButton(
    icon: ImageVector,
    description: String,
    modifier: Modifier = Modifier,
    iconOffsetY: Dp = 0.dp,
    onClick: () -> Unit
) {
    val colors = LocalShellColors.current
    Box(
        modifier.offset(y = iconOffsetY).size(40.dp).glass(CircleShape, colors)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, description, Modifier.size(20.dp), colors.primary)
    }
}
