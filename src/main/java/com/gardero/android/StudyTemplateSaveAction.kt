/*
 * Holds the template sheet's state holders and session so that a save can be started as a single
 * suspend call. Invoking it reads the entered name once and hands everything to
 * studyTemplateSheetRun with the "save" action.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState

/**
 * Save action of the study template sheet: stores the current template under the name entered
 * in [newName].
 */
internal class StudyTemplateSaveAction(
    private val newName: MutableState<String>,
    private val session: TradingSession,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val saveSymbol: MutableState<Boolean>,
    private val saveInterval: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val names: MutableState<List<String>>,
    private val saving: MutableState<Boolean>,
) {
    /**
     * As a suspend operator it must run in a coroutine and is called as action().
     */
    suspend operator fun invoke() {
        // The name is taken at call time, so later edits to newName do not change the name passed
        // here.
        studyTemplateSheetRun(
            session,
            busy,
            message,
            saveSymbol,
            saveInterval,
            loading,
            names,
            saving,
            newName,
            "save",
            newName.value
        )
    }
}
