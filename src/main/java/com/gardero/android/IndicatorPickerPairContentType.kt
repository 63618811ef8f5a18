/*
 * Adapts a content-type function over (tab, row) pairs to index form; an index outside items
 * throws.
 */
package com.gardero.android

internal class IndicatorPickerPairContentType(
    private val contentType: (Pair<IndicatorCatalog.Tab, IndicatorCatalog.Row>) -> Any?,
    private val items: List<Pair<IndicatorCatalog.Tab, IndicatorCatalog.Row>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
