/*
 * A value that describes an offer by sku, title, cents, days and availability.
 */
package com.gardero.android

internal data class Offer(val sku: String, val title: String, val cents: Int, val days: Int, val available: Boolean)
