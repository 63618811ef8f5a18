/*
 * Builds a custom-period form with a digit-only count field, a unit selector and a confirm row.
 * Count and unit live in caller-owned MutableState, so edits made here reach the caller. The
 * separate value parameter decides whether confirming is possible. When value is non-null,
 * confirming sends it to the session and then closes.
 */
package com.gardero.android

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.CustomPeriodFormContent(
    units: List<Pair<String, String>>,
    value: String?,
    session: TradingSession,
    close: () -> Unit,
    c: ShellColors,
    countFocus: FocusRequester,
    count: MutableState<String>,
    unit: MutableState<String>,
) {
    // Keyed on the ColumnScope receiver, so the same focus lambda is reused across recompositions
    // while the scope stays unchanged.
    val focusCount = remember(this) {
        {
            // An exception from requestFocus is caught and discarded, so a tap cannot crash if the
            // requester is not attached yet.
            runCatching { countFocus.requestFocus() }; Unit
        }
    }
    // The whole row is clickable, so a tap outside the box still focuses the count field.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable { focusCount() }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text("数量", color = c.primary, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .width(140.dp)
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, c.secondary.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 7.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The Box stacks this placeholder under the field, and it shows only while the count
            // is empty.
            if (count.value.isEmpty()) Text("输入数字", color = c.secondary, fontSize = 16.sp)
            BasicTextField(
                value = count.value,
                onValueChange = { count.value = it.filter { ch -> ch.isDigit() }.take(4) },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(countFocus),
                textStyle = TextStyle(color = c.primary, fontSize = 16.sp, textAlign = TextAlign.End),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(c.accent),
            )
        }
    }
    Divider()
    Segmented(
        units.map { it.second },
        units.indexOfFirst { it.first == unit.value },
        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        { i -> unit.value = units[i].first },
    )
    Divider()
    Text(
        "添加并切换",
        color = if (value != null) c.accent else c.secondary.copy(alpha = 0.5f),
        fontSize = 16.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = value != null) {
                // Sends the value with a plus sign in front, so "X" goes out as "+X", and closes
                // only after sending.
                if (value != null) { session.send("customResolution", "+$value"); close() }
            }
            .padding(horizontal = 16.dp, vertical = 14.dp),
    )
}
