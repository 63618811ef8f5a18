/*
 * Holds a mobile-app login session with absolute expiry times and converts it to and from a server
 * response and a JSON string. fromResponse validates the response and turns the relative access
 * lifetime into an absolute time. toJson and fromJson use the same key names, so renaming a key in
 * one breaks the other.
 */
package com.gardero.android

import org.json.JSONException
import org.json.JSONObject

data class AppLogin(
    val userID: String,
    val accessToken: String,
    val accessExpiresAt: Long,
    val refreshToken: String,
    val refreshExpiresAt: Long,
) {
    /**
     * True when fewer than 60 units remain on the access token, e.g. accessExpiresAt 1000 and now
     * 950 leave 50; an already-passed expiry gives a negative difference and also counts.
     */
    fun needsRefresh(now: Long): Boolean = accessExpiresAt - now < 60

    /**
     * The refresh expiry is inclusive: at now equal to refreshExpiresAt the session counts as
     * expired.
     */
    fun expired(now: Long): Boolean = refreshExpiresAt <= now

    @Throws(JSONException::class)
    fun toJson(): String {
        return JSONObject()
            .put("userID", userID)
            .put("accessToken", accessToken)
            .put("accessExpiresAt", accessExpiresAt)
            .put("refreshToken", refreshToken)
            .put("refreshExpiresAt", refreshExpiresAt)
            .toString()
    }

    companion object {
        fun fromResponse(response: JSONObject, now: Long): AppLogin? {
            if (response.optString("s") != "ok" || response.optString("session_mode") != "mobile_app") return null
            val user = response.optJSONObject("user") ?: return null
            val userId = user.opt("id") as? String ?: return null
            val accessToken = response.opt("access_token") as? String ?: return null
            val accessExpires = (response.opt("access_expires_in") as? Number)?.toLong() ?: return null
            val refreshToken = response.opt("refresh_token") as? String ?: return null
            val refreshExpires = (response.opt("refresh_expires_at") as? Number)?.toLong() ?: return null
            // Empty strings, a non-positive access lifetime and a refresh expiry not after now all
            // give null; the as? casts above already reject wrong JSON types.
            if (userId.isEmpty() || accessToken.isEmpty() || refreshToken.isEmpty() || accessExpires <= 0 || refreshExpires <= now) return null
            // The access lifetime is relative, the refresh expiry is absolute.
            return AppLogin(
                userId,
                accessToken,
                now + accessExpires,
                refreshToken,
                refreshExpires,
            )
        }

        /**
         * Any parse failure, including a missing key or a wrong type, yields null rather than
         * throwing.
         */
        fun fromJson(text: String): AppLogin? = try {
            val obj = JSONObject(text)
            AppLogin(
                obj.getString("userID"),
                obj.getString("accessToken"),
                obj.getLong("accessExpiresAt"),
                obj.getString("refreshToken"),
                obj.getLong("refreshExpiresAt"),
            )
        } catch (_: Exception) {
            null
        }
    }
}
