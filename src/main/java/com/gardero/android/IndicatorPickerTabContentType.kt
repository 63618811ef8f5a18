/*
 * Adapts a per-row content-type function to index form by looking each row up in items.
 */
package com.gardero.android

internal class IndicatorPickerTabContentType(
    private val contentType: (IndicatorCatalog.Row) -> Any?,
    private val items: List<IndicatorCatalog.Row>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
