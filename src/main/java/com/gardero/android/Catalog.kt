/*
 * Pairs a list of offers with a flag for whether the catalog is permanent.
 */
package com.gardero.android

internal data class Catalog(val offers: List<Offer>, val permanent: Boolean)
