/*
 * The chart page stand-in's answers to the account area's bridge commands (part of the StandInPage
 * stand-in for the chart web page). "accountAction": login and register through /__app__/auth/...,
 * reset through the account service's open route and then a login, each followed by the first
 * upload of the page's watchlists and layout to the account's cloud copy and a reload (the new
 * document's hello carries the signed-in profile); the panel actions (change-password,
 * delete-account, export-account, sync-usage) through the account service, smoothness in the
 * page's own settings. "accountPanel" builds the panel from /__app__/session, the account and the
 * support contacts; "privacy" gives the bundled policy page. Failures are "error" messages with
 * the page's text; a signed call the service refuses sends accessGate "expired". The page's own
 * account buttons open the app's account screens ("accountOpen").
 */
package com.gardero.android.stubs

import org.json.JSONArray
import org.json.JSONObject

/** The page's own account settings, kept across reloads as its local storage would. */
class AccountPageModel(var smoothness: Boolean = true)

internal val accountPageCommands: Map<String, PageCommand> = mapOf(
    "accountAction" to { command ->
        val requestID = command.optString("requestID")
        val values = JSONObject(command.optString("value").ifEmpty { "{}" })
        when (val action = values.optString("action")) {
            "login" -> signIn(requestID, JSONObject().put("phone", values.optString("phone")).put("password", values.optString("password")))
            "register" -> account(requestID, "/__app__/auth/register", values) { signedIn(requestID) }
            "reset" -> account(requestID, "/__app__/open/account/account/mobile-app/reset", values) {
                signIn(requestID, JSONObject().put("phone", values.optString("phone")).put("password", values.optString("password")))
            }
            "change-password" -> account(requestID, "/__app__/up/account/account/me/password", values) {
                result(requestID, JSONObject().put("message", "密码已修改，其它设备需要重新登录。"))
            }
            "delete-account" -> account(requestID, "/__app__/up/account/account/me/delete", values) {
                // The account is gone: the page forgets the login and starts over signed out.
                fetch("/__app__/auth/forget", "POST", "{}") { _, _ ->
                    result(requestID, JSONObject().put("message", "注销申请已提交，7 天内可用原手机号和密码登录撤销。"))
                    reload()
                }
            }
            "export-account" -> account(requestID, "/__app__/up/account/account/export", null) { body ->
                result(requestID, JSONObject().put("exportText", body.toString(2)))
            }
            "sync-usage" -> account(requestID, "/__app__/up/account/account/sync/usage", null) { body ->
                result(requestID, JSONObject().put("syncUsage", body))
            }
            "smoothness" -> {
                val settings = model("account") { AccountPageModel() }
                settings.smoothness = values.optBoolean("enabled")
                result(requestID, JSONObject().put("smoothness", settings.smoothness)
                    .put("message", if (settings.smoothness) "已开启流畅度统计。" else "已关闭流畅度统计。"))
            }
            else -> accountError(requestID, "unknown_action", "不支持的操作：$action")
        }
    },
    "accountPanel" to { command -> accountPanel(command.optString("requestID")) },
    "privacy" to { command ->
        post("privacy", JSONObject().put("requestID", command.optString("requestID")).put("path", "privacy.html").put("syncBoundary", signedIn))
    },
)

/** The page's account buttons: the account panel, login and register, each opened in the app by "accountOpen". */
internal val accountPageButtons = listOf("account", "login", "register").associateWith<String, StandInPage.() -> Unit> { action ->
    { post("accountOpen", JSONObject().put("action", action)) }
}

/** The page's words for the service's error codes. */
private fun message(code: String): String = when (code) {
    "invalid_code" -> "验证码不正确。"
    "invalid_credentials" -> "手机号或密码不正确。"
    "phone_registered" -> "这个手机号已注册，请直接登录。"
    "phone_not_registered" -> "这个手机号还没有注册。"
    "consent_required" -> "请先同意隐私政策。"
    "wrong_password" -> "当前密码不正确。"
    "weak_password" -> "密码至少 8 位。"
    "invalid_display_name" -> "昵称不能为空。"
    "invalid_access_token", "account_login_required" -> "登录已过期，请重新登录。"
    else -> "操作暂未完成（$code），请稍后重试。"
}

private fun StandInPage.accountError(requestID: String, code: String, text: String = message(code)) =
    post("error", JSONObject().put("action", "accountAction").put("requestID", requestID).put("code", code).put("message", text))

private fun StandInPage.result(requestID: String, fields: JSONObject) =
    post("accountResult", JSONObject(fields.toString()).put("requestID", requestID).put("ok", true).put("message", fields.optString("message")))

/**
 * One account call through the app's fetch channel: a GET when [body] is null, else a POST. A 2xx
 * reply goes to [done] as JSON; a refused login ends in accessGate "expired", any failure in an
 * "error" for the action.
 */
private fun StandInPage.account(requestID: String, path: String, body: JSONObject?, done: StandInPage.(JSONObject) -> Unit) {
    fetch(path, if (body == null) "GET" else "POST", body?.toString()) { status, text ->
        val reply = runCatching { JSONObject(text.ifEmpty { "{}" }) }.getOrDefault(JSONObject())
        if (status in 200..299) return@fetch done(reply)
        // A 401 may come without its body (the platform's HTTP client drops it): it means the
        // credentials, or for a signed call the login, were refused.
        val code = reply.optJSONObject("detail")?.optString("error")?.ifEmpty { null } ?: reply.optString("error").ifEmpty {
            if (status != 401) "http_$status" else if (path.startsWith("/__app__/up/")) "invalid_access_token" else "invalid_credentials"
        }
        if (status == 401 && path.startsWith("/__app__/up/")) post("accessGate", JSONObject().put("gate", "expired"))
        accountError(requestID, code)
    }
}

private fun StandInPage.signIn(requestID: String, credentials: JSONObject) =
    account(requestID, "/__app__/auth/login", credentials) { signedIn(requestID) }

/**
 * Signed in: the page's watchlists and layout go up as the account's first cloud copy, the gate
 * opens, and the page reloads as the signed-in profile.
 */
private fun StandInPage.signedIn(requestID: String) {
    val watchlists = JSONObject().put("items", JSONArray(lists.map { it.toJson() }))
    account(requestID, "/__app__/up/account/account/sync/watchlists", watchlists) {
        account(requestID, "/__app__/up/account/account/sync/layouts", JSONObject().put("items", JSONArray().put(layout))) {
            post("accessGate", JSONObject().put("gate", JSONObject.NULL))
            reload()
        }
    }
}

/** The account panel: who /__app__/session says is signed in, their account, and the support contacts. */
private fun StandInPage.accountPanel(requestID: String) {
    val settings = model("account") { AccountPageModel() }
    fun send(panel: JSONObject) = fetch("/__app__/open/account/account/support/contact") { status, text ->
        if (status == 200) panel.put("support", JSONObject(text))
        post("accountPanel", JSONObject().put("requestID", requestID).put("ok", true).put("accountPanel", panel.put("smoothness", settings.smoothness)))
    }
    fun failed(text: String) =
        post("error", JSONObject().put("action", "accountPanel").put("requestID", requestID).put("code", "account_unavailable").put("message", text))
    val signedOut = JSONObject().put("signedIn", false).put("title", "未登录").put("syncLabel", "仅保存在本机").put("syncOn", false)
    fetch("/__app__/session") { status, body ->
        if (status != 200) return@fetch failed("session $status")
        if (!JSONObject(body).optBoolean("signed_in")) return@fetch send(signedOut)
        fetch("/__app__/up/account/account/me") { meStatus, meBody ->
            when (meStatus) {
                200 -> {
                    val user = JSONObject(meBody).getJSONObject("user")
                    val phone = user.optString("phone")
                    send(
                        JSONObject().put("signedIn", true).put("title", user.optString("display_name"))
                            .put("membership", "当前权益：" + user.optString("membership").ifEmpty { "免费版" })
                            .put("identity", if (phone.length == 11) phone.take(3) + "****" + phone.takeLast(4) else phone)
                            .put("displayName", user.optString("display_name")).put("userId", user.optString("id"))
                            .put("readOnly", false).put("syncLabel", "已开启").put("syncOn", true)
                    )
                }
                401, 403 -> {
                    post("accessGate", JSONObject().put("gate", "expired"))
                    send(signedOut)
                }
                else -> failed("account $meStatus")
            }
        }
    }
}
