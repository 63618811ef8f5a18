/*
 * Shows the catalog's inviteError in an ErrorRow after a fixed prefix, for use as a lazy list
 * item.
 */
package com.gardero.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class InviteErrorItem(private val current: IndicatorCatalog) {
    context(_: LazyItemScope) @Composable
    operator fun invoke() = ErrorRow("邀请制指标读取失败：" + current.inviteError)
}
