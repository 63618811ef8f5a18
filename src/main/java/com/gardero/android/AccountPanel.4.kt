/*
 * Builds two private list-row composables: a label/value row that may be tappable, and a centered
 * action row. Both take primary and secondary colors from localShellColors. Both keep a minimum
 * height of 48 dp and dim the label to 40% alpha when disabled. LinkRow places the label, a
 * weighted value, then an optional spinner, icon and chevron. CenterRow shows either a spinner or
 * its label.
 */
package com.gardero.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/// Label on the left, end-aligned value on the right, then an optional
/// spinner, optional icon and a chevron when the row is tappable.
@Composable
private fun LinkRow(
    label: String,
    value: String,
    showChevron: Boolean = true,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    color: Color? = null,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = localShellColors.current
    // The clickable is added only when onClick is non-null, and before the padding, so the 16 dp
    // side insets are part of the touch target too. With no onClick, enabled changes only the
    // label's alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(
                if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick)
                else Modifier
            )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label has no weight, so it keeps its natural width and a long label squeezes the
        // value first. A passed color replaces primary, then alpha becomes 0.4 when disabled.
        Text(
            label,
            modifier = Modifier.padding(end = 12.dp),
            color = (color ?: colors.primary).copy(alpha = if (enabled) 1f else 0.4f),
            fontSize = 16.sp,
            maxLines = 1,
        )
        // weight(1f) gives the value whatever width remains after the label and the trailing
        // items. The value is end-aligned and cut with an ellipsis on one line.
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = colors.secondary,
            fontSize = 16.sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The spinner sits beside the value rather than replacing it. The row stays clickable
        // while loading unless enabled is false.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.padding(start = 8.dp).size(18.dp),
                color = colors.secondary,
                strokeWidth = 2.dp,
            )
        }
        // The icon is decorative (null contentDescription), so screen readers announce only the
        // texts.
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.padding(start = 6.dp).size(14.dp),
                tint = colors.secondary,
            )
        }
        // The chevron only appears on rows that can actually be tapped.
        if (showChevron && onClick != null) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.secondary.copy(alpha = 0.6f),
            )
        }
    }
}

/**
 * Unlike LinkRow, onClick is required here, so the whole box is always clickable while enabled is
 * true.
 */
@Composable
private fun CenterRow(
    label: String,
    bold: Boolean = false,
    enabled: Boolean = true,
    color: Color? = null,
    isLoading: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = localShellColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Loading does not block taps by itself, so the caller must also pass enabled = false to
        // stop repeat clicks.
        if (isLoading) {
            // Spinner replaces the label text while loading.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = colors.secondary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                label,
                color = (color ?: colors.primary).copy(alpha = if (enabled) 1f else 0.4f),
                fontSize = 16.sp,
                fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
