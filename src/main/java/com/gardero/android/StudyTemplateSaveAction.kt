/*
 * Holds the template sheet's state holders and session so that a save can be started as a single
 * suspend call. Invoking it reads the entered name once and hands everything to
 * studyTemplateSheetRun with the "save" action.
 */
package com.gardero.android

/**
 * Save action of the study template sheet: stores the current template under the name entered
 * in [newName].
 */
internal class StudyTemplateSaveAction(
    private val newName: androidx.compose.runtime.MutableState<String>,
    private val session: com.gardero.android.TradingSession,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val saveSymbol: androidx.compose.runtime.MutableState<Boolean>,
    private val saveInterval: androidx.compose.runtime.MutableState<Boolean>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val names: androidx.compose.runtime.MutableState<List<String>>,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
) {
    /**
     * As a suspend operator it must run in a coroutine and is called as action().
     */
    suspend operator fun invoke() {
        // The name is taken at call time, so later edits to newName do not change the name passed
        // here.
        val templateName = newName.value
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
            templateName
        )
    }
}
