/*
 * Renders one section of a column: a tappable row that opens a save form, or the form itself,
 * bound to caller-owned MutableState holders. Reading those states during composition makes the
 * section recompose when any of them changes. Writes made here are visible to anyone else holding
 * the same states, including StudyTemplateSaveAction, which gets them all when a save is launched on the
 * supplied coroutine scope.
 */
package com.gardero.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// StudyTemplateSheet: the save-current-template action row, or, while saving, the save form
// (name input + options + cancel/save toolbar). Tapping the action row enters form mode;
// cancel leaves it and clears the name.
internal class StudyTemplateSheetFormSection(
    private val saving: MutableState<Boolean>,
    private val colors: ShellColors,
    private val nameFocus: FocusRequester,
    private val newName: MutableState<String>,
    private val saveSymbol: MutableState<Boolean>,
    private val saveInterval: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val session: TradingSession,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val names: MutableState<List<String>>,
) {
    /**
     * Member extension on ColumnScope, so it can only be invoked where a ColumnScope receiver is
     * in scope, such as inside a Column's content lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        if (saving.value) {
            Box(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The Box stacks its children, so this placeholder sits under the text field and
                // shows only while the name is empty.
                if (newName.value.isEmpty()) Text("模板名称", color = colors.secondary, fontSize = 16.sp)
                // Input is truncated rather than rejected: pasting 70 characters keeps only the
                // first 64.
                BasicTextField(
                    value = newName.value, onValueChange = { newName.value = it.take(64) },
                    modifier = Modifier.fillMaxWidth().focusRequester(nameFocus),
                    textStyle = TextStyle(color = colors.primary, fontSize = 16.sp), singleLine = true,
                    cursorBrush = SolidColor(colors.accent),
                )
            }
            Divider()
            // Both toggles write into shared states that are passed to StudyTemplateSaveAction, so they
            // decide what the launched save receives.
            ToggleRow("保存品种", saveSymbol.value) { saveSymbol.value = it }
            Divider()
            ToggleRow("保存周期", saveInterval.value) { saveInterval.value = it }
            Divider()
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Clearing the name means a reopened form starts empty, while the two toggle
                // values are kept.
                TextAction("取消") { saving.value = false; newName.value = "" }
                Spacer(Modifier.weight(1f))
                // Enabled only when not busy and the name has a non-whitespace character, so a
                // name of three spaces leaves Save disabled.
                TextAction("保存", true, !busy.value && newName.value.isNotBlank()) {
                    // The save runs in a coroutine instead of inside the click handler, and it
                    // receives the states themselves rather than their current values.
                    scope.launch { StudyTemplateSaveAction(newName, session, busy, message, saveSymbol, saveInterval, loading, names, saving)() }
                }
            }
        } else {
            // While busy or loading is set, the row ignores taps and the icon and text below
            // switch to the secondary color using the same test.
            val enabled = !busy.value && !loading.value
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = enabled, onClick = { saving.value = true }).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.SaveAlt, null, modifier = Modifier.size(20.dp),
                    tint = if (!busy.value && !loading.value) colors.accent else colors.secondary,
                )
                Text(
                    "把当前指标存为模板…", color = if (!busy.value && !loading.value) colors.accent else colors.secondary,
                    fontSize = 16.sp, modifier = Modifier.padding(start = 10.dp),
                )
            }
        }
    }
}
