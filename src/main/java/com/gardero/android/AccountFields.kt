/*
 * Holds account-sheet inputs, turns them into a JSON command string for a given action, and checks
 * per screen whether they can be submitted.
 */
package com.gardero.android

import org.json.JSONObject

/** Editor fields for the account sheet. */
data class AccountFields(
    val phone: String = "",
    val password: String = "",
    val code: String = "",
    val displayName: String = "",
    val consent: Boolean = false,
) {
    /**
     * Every field is always written, including empty strings.
     */
    fun command(action: String): String = JSONObject()
        .put("action", action)
        .put("phone", phone)
        .put("password", password)
        .put("code", code)
        .put("display_name", displayName)
        .put("consent", consent)
        .toString()

    /**
     * LOGIN needs only a phone and password; any other screen also needs a non-empty code.
     */
    fun canSubmit(screen: AccountScreen): Boolean =
        phone.isNotEmpty() && password.isNotEmpty() && (screen == AccountScreen.LOGIN || code.isNotEmpty())

    companion object {
        /** Keeps only ASCII digits, at most [max] of them. */
        fun digits(value: String, max: Int): String = value.filter { it in '0'..'9' }.take(max)
    }
}
