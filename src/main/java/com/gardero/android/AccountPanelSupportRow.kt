/*
 * Adds the support link row to the account panel; a click only writes AccountPage.SUPPORT into the
 * shared page state, leaving navigation to whoever observes it.
 */
package com.gardero.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 账号面板的「客服与反馈」入口；点击进入 [AccountPage.SUPPORT]。 */
internal class AccountPanelSupportRow(
    private val page: MutableState<AccountPage?>,
) {
    @Composable
    operator fun invoke(formSection: ColumnScope) {
        LinkRow("客服与反馈", "", onClick = remember { { page.value = AccountPage.SUPPORT } })
    }
}
