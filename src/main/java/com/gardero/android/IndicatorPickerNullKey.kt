/*
 * Key function that returns null for every item.
 */
package com.gardero.android

internal object IndicatorPickerNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
