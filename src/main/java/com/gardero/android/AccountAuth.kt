/*
 * The account calls the panel makes on the account service itself, where the page names no bridge
 * action: renaming, deleting the cloud-sync copy and sending a support request. Like the
 * membership calls they go through the session's gateway as signed ACCOUNT calls
 * (PaymentClient.call); a failure throws PaymentClient.Failure carrying the server's error code.
 */
package com.gardero.android

import org.json.JSONObject

internal class AccountAuth(session: TradingSession) {
    private val client = PaymentClient(session)

    suspend fun updateDisplayName(name: String) {
        client.call("POST", "/account/me/display-name", JSONObject().put("display_name", name))
    }

    /** Deletes the account's cloud copy of watchlists, layouts and the rest; the device keeps its own. */
    suspend fun deleteCloudSyncData() {
        client.call("POST", "/account/sync/delete", JSONObject())
    }

    /** [action] is the reply channel the form chose; [values] is the request as the form built it. */
    suspend fun submitSupportRequest(action: String, values: JSONObject) {
        client.call("POST", "/account/support/requests", JSONObject(values.toString()).put("channel", action))
    }
}

/** The session's account-service calls for the account panel. */
internal val TradingSession.auth: AccountAuth
    get() = AccountAuth(this)
