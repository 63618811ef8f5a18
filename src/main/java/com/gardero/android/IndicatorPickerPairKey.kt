/*
 * Adapts a key function over (tab, row) pairs to an index lookup into items.
 */
package com.gardero.android

internal class IndicatorPickerPairKey(
    private val key: (Pair<IndicatorCatalog.Tab, IndicatorCatalog.Row>) -> Any,
    private val items: List<Pair<IndicatorCatalog.Tab, IndicatorCatalog.Row>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
