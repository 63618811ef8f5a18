/*
 * Small pieces the account panel, its pages and the account sheet share: the labelled input field,
 * the page card with its header row, the icon button, the empty and waiting views, the segmented
 * tab control, the small text button, and the short texts for ids, byte counts and percentages.
 * Colours come from LocalShellColors.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * A full-width text field whose [label] names it; [secure] masks the text as a password. Its
 * background is transparent, so it sits inside a FormSection card.
 */
@Composable
internal fun AuthField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    secure: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    val colors = LocalShellColors.current
    TextField(
        value, onChange, modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
        minLines = minLines,
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secure) KeyboardType.Password else keyboardType),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
            focusedTextColor = colors.primary, unfocusedTextColor = colors.primary,
            focusedLabelColor = colors.accent, unfocusedLabelColor = colors.secondaryText,
            cursorColor = colors.accent, focusedIndicatorColor = colors.accent, unfocusedIndicatorColor = colors.separator,
        ),
    )
}

/** An icon button whose [label] is what accessibility reads, tinted with the primary colour. */
@Composable
internal fun IconAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, label, tint = LocalShellColors.current.primary) }
}

/**
 * A page's top bar: an optional start action (shown only when both [startIcon] and
 * [onStartAction] are given), the centred [title] and a close button.
 */
@Composable
internal fun HeaderRow(
    title: String,
    onClose: () -> Unit,
    startActionLabel: String? = null,
    startIcon: ImageVector? = null,
    onStartAction: (() -> Unit)? = null,
) {
    val colors = LocalShellColors.current
    Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(56.dp)) {
            if (startIcon != null && onStartAction != null) IconAction(startIcon, startActionLabel ?: title, onStartAction)
        }
        Text(title, Modifier.weight(1f), colors.primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Box(Modifier.width(56.dp), contentAlignment = Alignment.CenterEnd) { IconAction(Icons.Filled.Close, "关闭", onClose) }
    }
}

/**
 * A page on the shell background: [header] (by default [icon] and [title] in [primary]) above a
 * scrolling list that [content] fills.
 */
@Composable
internal fun ShellCard(
    title: String,
    icon: ImageVector,
    primary: Color,
    header: (@Composable () -> Unit)? = null,
    content: LazyListScope.() -> Unit,
) {
    val colors = LocalShellColors.current
    Column(Modifier.fillMaxSize().background(colors.background)) {
        if (header != null) header() else Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, Modifier.size(20.dp), primary)
            Text(title, color = primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            content = content,
        )
    }
}

/** A centred view for nothing to show or a failure: [icon], [title], [message] and an [action]. */
@Composable
internal fun Empty(icon: ImageVector, title: String, message: String, action: @Composable () -> Unit = {}) {
    val colors = LocalShellColors.current
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(44.dp), colors.secondaryText)
        Text(title, color = colors.primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (message.isNotEmpty()) Text(message, color = colors.secondaryText, fontSize = 14.sp, textAlign = TextAlign.Center)
        action()
    }
}

/** A centred progress circle with [text] under it. */
@Composable
internal fun Spinner(text: String) {
    val colors = LocalShellColors.current
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(Modifier.size(28.dp), colors.secondaryText, strokeWidth = 2.5.dp)
        Text(text, color = colors.secondaryText, fontSize = 14.sp)
    }
}

/** Equal-width tabs in a rounded track; the [selected] one is drawn raised. */
@Composable
internal fun <T> SegmentedControl(tabs: List<T>, selected: T, title: (T) -> String, onSelect: (T) -> Unit) {
    val colors = LocalShellColors.current
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(colors.groupedBackground).padding(2.dp)) {
        tabs.forEach { tab ->
            Text(
                title(tab),
                Modifier.weight(1f).clip(RoundedCornerShape(7.dp))
                    .background(if (tab == selected) colors.background else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(tab) }
                    .padding(vertical = 7.dp),
                color = colors.primary,
                fontSize = 13.sp,
                fontWeight = if (tab == selected) FontWeight.SemiBold else FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** A compact text button on the secondary background, for retry and similar actions. */
@Composable
internal fun SmallButton(label: String, onClick: () -> Unit) {
    val colors = LocalShellColors.current
    Text(
        label,
        Modifier.padding(top = 14.dp).clip(RoundedCornerShape(8.dp)).background(colors.secondaryBackground)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 18.dp, vertical = 8.dp),
        color = colors.accent,
        fontSize = 15.sp,
    )
}

/** A long id as its first 6 and last 4 characters, e.g. "a1b2c3…7f8e"; short ids stay whole. */
internal fun shortHash(value: String): String =
    if (value.length <= 12) value else "${value.take(6)}…${value.takeLast(4)}"

/** A byte count in B, KB, MB or GB (1024 steps) with at most one decimal, e.g. 524288000 → "500 MB". */
internal fun shortBytes(bytes: Double): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.coerceAtLeast(0.0)
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f", value).removeSuffix(".0") + " " + units[unit]
}

/** A percentage with one decimal under 10 and none from 10 up, e.g. 2.34 → "2.3%", 81.6 → "82%". */
internal fun percentText(percent: Double): String =
    if (percent < 10) String.format(Locale.US, "%.1f%%", percent).replace(".0%", "%") else "${Math.round(percent)}%"
