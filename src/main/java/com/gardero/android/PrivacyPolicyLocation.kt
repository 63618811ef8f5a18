package com.gardero.android

/** The privacy policy's URL and its sync-boundary flag. */
data class PrivacyPolicyLocation(val url: String, val syncBoundary: Boolean)
