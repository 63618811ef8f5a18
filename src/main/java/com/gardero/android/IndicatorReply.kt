/*
 * Wraps a reply's status, message and optional catalog, and builds command JSON carrying op, key
 * and tab.
 */
package com.gardero.android

import org.json.JSONObject

data class IndicatorReply(
    val ok: Boolean,
    val message: String,
    val catalog: IndicatorCatalog? = null,
) {
    companion object {
        fun command(op: String, key: String = "", tab: String = ""): String =
            JSONObject().put("op", op).put("key", key).put("tab", tab).toString()
    }
}
