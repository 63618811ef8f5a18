/*
 * Turns a per-item content-type function into an index lookup over the list captured at
 * construction.
 */
package com.gardero.android

internal class AlertCenterItemsContentTypeAt(
    private val contentType: (AlertItem) -> Any?,
    private val items: List<AlertItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
