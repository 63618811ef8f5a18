/*
 * Builds a password-change form in Compose from two masked input rows and a submit row.
 * ChangePassword owns the typed text as local state and passes each value and its setter down to
 * PasswordRow. The caller's busy string both disables submitting and marks which action is in
 * progress. Submitting hands both values to the caller, then empties the form.
 */
package com.gardero.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Masked single-line input; the label acts as a placeholder while the value is empty.
@Composable
private fun PasswordRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
) {
    // Three theme colours are used: secondary for the placeholder label, primary for the typed
    // text, and accent for the cursor.
    val t = LocalShellColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The label sits under the field, both aligned at CenterStart. It vanishes on the first
        // keystroke because value is the caller's state, not the field's own.
        if (value.isEmpty()) Text(text = label, color = t.secondary, fontSize = 16.sp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = TextStyle(color = t.primary, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
            cursorBrush = SolidColor(t.accent),
        )
    }
}

/**
 * busy is null when idle; any non-null value blocks submitting, but only "change-password" shows
 * this form's row as busy.
 */
@Composable
private fun ChangePassword(busy: String?, submit: (String, String) -> Unit) {
    // Both fields start empty and are kept across recompositions only while this composable stays
    // in composition.
    var current by remember { mutableStateOf("") }
    var fresh by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FormSection(
            title = null,
            footer = "修改后其它设备会退出登录。",
        ) {
            PasswordRow(label = "当前密码", value = current, onValueChange = { current = it })
            Divider()
            PasswordRow(label = "新密码（至少 8 位）", value = fresh, onValueChange = { fresh = it })
        }
        FormSection(title = null) {
            // For example, current "abc", fresh "x" and busy null gives true, while busy "other"
            // gives false. Length is not checked here.
            val canSubmit = current.isNotEmpty() && fresh.isNotEmpty() && busy == null
            // onClick calls submit with the typed values first, then clears both fields, so a
            // failed attempt needs them typed again.
            CenterRow(
                label = "修改密码",
                tint = true,
                enabled = canSubmit,
                busy = busy == "change-password",
                onClick = {
                    submit(current, fresh)
                    current = ""
                    fresh = ""
                },
            )
        }
    }
}
