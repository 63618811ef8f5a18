/*
 * Content-type function that returns null for every alert item, whatever its fields.
 */
package com.gardero.android

internal object AlertCenterItemsNullContentType : Function1<AlertItem, Any?> {
    override fun invoke(item: AlertItem): Any? = null
}
