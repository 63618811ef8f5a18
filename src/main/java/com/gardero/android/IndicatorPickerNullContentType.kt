/*
 * Content-type function that returns null for every item.
 */
package com.gardero.android

internal object IndicatorPickerNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
