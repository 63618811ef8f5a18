/*
 * The form rows shared by the sheets and the account panel: FormSection groups rows on a rounded
 * card under an optional title and over an optional footer; SwitchRow and ToggleRow are a label
 * with a switch (the whole row toggles); TextAction is a text button; Segmented picks one of a few
 * labels; SwipeAction is one button that SwipeActionsRow reveals; ConfirmDialog asks before a
 * step that cannot be undone; SettingsGlyph is the settings tile's icon. Colours come from
 * LocalShellColors.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A titled group of rows. The rows lie on a rounded card in the grouped background colour;
 * [cardPadding] insets them from the card's sides (the rows of the sheets pad themselves).
 */
@Composable
fun FormSection(
    title: String? = null,
    footer: String? = null,
    cardPadding: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    val colors = LocalShellColors.current
    Column(Modifier.fillMaxWidth().padding(top = 18.dp)) {
        if (title != null) {
            Text(title, Modifier.padding(start = 16.dp, bottom = 6.dp), colors.secondaryText, fontSize = 13.sp)
        }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.groupedBackground)
                .padding(horizontal = cardPadding),
            content = content
        )
        if (footer != null) {
            Text(footer, Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp), colors.tertiaryText, fontSize = 12.sp)
        }
    }
}

/** A label and a switch in a compact row without side insets, for forms that pad themselves. */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    SwitchLine(label, checked, onChange, Modifier.heightIn(min = 40.dp))
}

/** A full list row: a title and a switch, 16 dp from the card's sides, at least 48 dp tall. */
@Composable
fun ToggleRow(title: String, on: Boolean, onChange: (Boolean) -> Unit) {
    SwitchLine(title, on, onChange, Modifier.heightIn(min = 48.dp).padding(horizontal = 16.dp))
}

/** The row both switch rows draw; a tap anywhere on it flips the switch. */
@Composable
private fun SwitchLine(label: String, on: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier) {
    val colors = LocalShellColors.current
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch, onValueChange = onChange).then(modifier),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f), colors.primary, fontSize = 15.sp)
        Switch(on, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = colors.accent))
    }
}

/** A text button; [emphasized] makes it bold, and a disabled one is dimmed and ignores taps. */
@Composable
fun TextAction(title: String, emphasized: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = LocalShellColors.current
    Text(
        title,
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        if (enabled) colors.accent else colors.secondary.copy(alpha = 0.5f),
        fontSize = 16.sp,
        fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Normal
    )
}

/** Equal-width segments in one pill; the one at [selectedIndex] is raised, a tap reports its index. */
@Composable
fun Segmented(labels: List<String>, selectedIndex: Int, modifier: Modifier, onSelect: (Int) -> Unit) {
    val colors = LocalShellColors.current
    Row(modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(colors.separator.copy(alpha = 0.35f)).padding(2.dp)) {
        labels.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(7.dp))
                    .background(if (selected) colors.background else Color.Transparent)
                    .selectable(selected, role = Role.Tab) { onSelect(index) }
                    .padding(vertical = 6.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(label, color = colors.primary, fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, textAlign = TextAlign.Center)
            }
        }
    }
}

/** One button behind a swiped row: its [title] on [color]; [run] is its job. [icon] is not drawn. */
data class SwipeAction(val title: String, val color: Color, val run: () -> Unit, val icon: ImageVector? = null)

/**
 * Asks before a step that cannot be undone: [title] and [message], a cancel button that calls
 * [onDismiss] (as does tapping outside), and the red [confirm] button that calls [onConfirm].
 */
@Composable
fun ConfirmDialog(title: String, message: String, confirm: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val colors = LocalShellColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = Red, fontWeight = FontWeight.SemiBold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = colors.accent) } },
        title = { Text(title, color = colors.primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = { Text(message, color = colors.secondaryText, fontSize = 14.sp) },
        containerColor = colors.background
    )
}

/** The settings glyph, at the size and tint of the icons beside it. */
@Composable
fun SettingsGlyph(size: Dp, tint: Color) {
    Icon(Icons.Outlined.Settings, null, Modifier.size(size), tint)
}
