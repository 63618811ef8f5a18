/*
 * Wraps a study-template reply's status, message and template names, and builds command JSON
 * carrying op, name and the two save scopes.
 */
package com.gardero.android

import org.json.JSONObject

data class StudyTemplateReply(
    val ok: Boolean,
    val message: String,
    val templates: List<String> = emptyList(),
) {
    companion object {
        /**
         * Reads a studyTemplates message; names that are not strings are dropped, and a missing
         * list gives an empty one.
         */
        fun from(o: JSONObject) = StudyTemplateReply(
            o.optBoolean("ok"),
            o.optString("message"),
            strings(o.optJSONArray("templates")),
        )

        fun command(op: String, name: String = "", saveSymbol: Boolean = false, saveInterval: Boolean = false): String =
            JSONObject().put("op", op).put("name", name)
                .put("saveSymbol", saveSymbol).put("saveInterval", saveInterval).toString()
    }
}
