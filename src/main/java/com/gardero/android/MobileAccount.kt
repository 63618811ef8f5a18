/*
 * Account state for the mobile UI, read from JSON.
 */
package com.gardero.android

import org.json.JSONObject

data class MobileAccount(val signedIn: Boolean, val displayName: String, val membership: String = "") {
    /** 去掉“当前权益：”前缀；为空时显示登录状态。 */
    val caption: String get() {
        // For example, "当前权益：VIP" gives "VIP"; an empty membership gives 已登录 or 未登录, depending on
        // signedIn.
        return membership.removePrefix("当前权益：").ifEmpty { if (signedIn) "已登录" else "未登录" }
    }

    companion object { fun from(o: JSONObject) = MobileAccount(o.optBoolean("signedIn"), o.optString("displayName"), o.optString("membership")) }
}
