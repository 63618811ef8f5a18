/*
 * Parses the sync-usage JSON into a total plus per-bucket rows. Missing strings become empty, and
 * missing or NaN numbers become zero.
 */
package com.gardero.android

import org.json.JSONObject

data class AccountSyncUsage(val total: String, val rows: List<Row>) {
    /**
     * fraction example: size 524288 with limit 1 gives 524288 / 1048576 = 0.5. A limit of 0 gives
     * null, and usage over the limit caps at 1.0.
     */
    data class Row(
        val bucket: String,
        val label: String,
        val detail: String,
        val amount: String,
        val size: Double,
        val limit: Double,
        val warning: Boolean
    ) {
        // limit is given in MiB, size in bytes
        val fraction get() = limit.takeIf { it > 0 }?.let { (size / (it * 1048576)).coerceAtMost(1.0) }
    }

    companion object {
        /**
         * Entries that are not objects are skipped, and a missing rows array gives an empty list.
         */
        fun from(o: JSONObject) = AccountSyncUsage(o.optString("total"), o.optJSONArray("rows")?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
                Row(it.optString("bucket"), it.optString("label"), it.optString("detail"), it.optString("amount"), it.optDouble("size", 0.0).let { n -> if (n.isNaN()) 0.0 else n }, it.optDouble("limit", 0.0).let { n -> if (n.isNaN()) 0.0 else n }, it.optBoolean("warning"))
            }
        }.orEmpty())
    }
}
