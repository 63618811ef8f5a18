/*
 * Draws the study-template rows inside a column: a spinner while loading, an empty-state line when
 * no names are held, and one swipeable row for each template name. The caller owns every
 * MutableState holder. The same holders go to both the swipe action and the row content, so a
 * change made by either shows on the next recomposition. Swipe actions run in the supplied
 * coroutine scope instead of during composition.
 */
package com.gardero.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.StudyTemplateSheetRows(colors: ShellColors, loading: MutableState<Boolean>, names: MutableState<List<String>>, scope: CoroutineScope, session: TradingSession, busy: MutableState<Boolean>, message: MutableState<String>, saveSymbol: MutableState<Boolean>, saveInterval: MutableState<Boolean>, saving: MutableState<Boolean>, newName: MutableState<String>, applied: () -> Unit) {
    // Loading takes priority, so the empty-state text only appears after loading ends; the loop
    // below runs in every case, so names already held stay listed under the spinner.
    if (loading.value) {
        Box(Modifier.fillMaxWidth().height(56.dp), Alignment.Center) {
            CircularProgressIndicator(Modifier.size(22.dp), colors.secondary, 2.dp)
        }
    } else if (names.value.isEmpty()) {
        Text("还没有模板", color = colors.secondary, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
    }
    names.value.forEachIndexed { index, name ->
        if (index > 0) Divider()
        // Keying by name ties each row's remembered state to its template, so removing the first
        // of two names does not move its state onto the second.
        key(name) {
            SwipeDeleteRow(
                enabled = !busy.value,
                onDelete = remember(scope, session, name) {
                    {
                        // Swiping is turned off while busy is true; otherwise each swipe starts
                        // the action in its own coroutine.
                        scope.launch {
                            studyTemplateSheetRemove(
                                session,
                                busy,
                                message,
                                saveSymbol,
                                saveInterval,
                                loading,
                                names,
                                saving,
                                newName,
                                name
                            )
                        }
                    }
                }
            ) {
                StudyTemplateSheetItem(
                    colors,
                    scope,
                    session,
                    name,
                    applied,
                    busy,
                    message,
                    saveSymbol,
                    saveInterval,
                    loading,
                    names,
                    saving,
                    newName
                )
            }
        }
    }
}
