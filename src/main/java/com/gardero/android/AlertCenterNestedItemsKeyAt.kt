/*
 * Turns a per-item key function into an index lookup over the list captured at construction.
 */
package com.gardero.android

private class AlertCenterNestedItemsKeyAt(
    private val key: (AlertItem) -> Any?,
    private val items: List<AlertItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws, as List indexing does.
        return key(items[index])
    }
}
