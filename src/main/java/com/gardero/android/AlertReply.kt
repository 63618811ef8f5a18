/*
 * Models a reply to an alert command and builds commands as JSON text; op, ids and id are always
 * written, form only when non-null.
 */
package com.gardero.android

import org.json.JSONArray
import org.json.JSONObject

data class AlertReply(
    val ok: Boolean,
    val message: String,
    val state: AlertState? = null,
    val draft: AlertDraft? = null
) {
    companion object {
        fun command(op: String, ids: List<String> = emptyList(), id: String = "", form: JSONObject? = null): String =
            JSONObject().put("op", op).put("ids", JSONArray(ids)).put("id", id).also {
                if (form != null) it.put("form", form)
            }.toString()
    }
}
