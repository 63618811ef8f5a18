package com.gardero.android

/** A membership order as the server reports it. */
data class Order(
    val id: String,
    val sku: String,
    val title: String,
    val cents: Int,
    val state: String,
    val paymentUrl: String?,
    val expiresAt: Long,
    val error: String?,
)
