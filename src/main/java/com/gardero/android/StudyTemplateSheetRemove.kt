/*
 * Forwards a template removal to studyTemplateSheetRun with the action "remove", passing every
 * sheet state holder through unchanged.
 */
package com.gardero.android

import androidx.compose.runtime.MutableState

/**
 * Returns studyTemplateSheetRun's result unchanged, so callers can check success the same way the
 * apply path does.
 */
internal suspend fun studyTemplateSheetRemove(
    session: TradingSession,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    saveSymbol: MutableState<Boolean>,
    saveInterval: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    names: MutableState<List<String>>,
    saving: MutableState<Boolean>,
    newName: MutableState<String>,
    name: String,
) = studyTemplateSheetRun(
    session, busy, message, saveSymbol, saveInterval, loading, names,
    saving, newName, "remove", name,
)
