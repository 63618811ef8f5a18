/*
 * Renders the cloud-sync block of the account panel inside a caller-supplied column: a status row
 * whose dot and label come from the read-only AccountPanelState, then a link that navigates by
 * writing AccountPage.SYNC_USAGE into the shared page state. Nothing here changes sync itself; it
 * only reads state and switches the page.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 账号面板的「云同步」区：
 * - 同步状态行（状态圆点与同步文字）；
 * - 云同步状态与容量入口（进入 [AccountPage.SYNC_USAGE]）。
 */
internal class AccountPanelSyncStatusSection(
    private val colors: ShellColors,
    private val state: AccountPanelState,
    private val page: MutableState<AccountPage?>,
) {
    @Composable
    operator fun invoke(formSection: ColumnScope) {
        with(formSection) {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("状态", modifier = Modifier.weight(1f), color = colors.primary, fontSize = 16.sp)
                // The 7dp dot is Green while state.syncOn is true; otherwise it uses the secondary
                // colour at half opacity.
                Box(Modifier.size(7.dp).clip(CircleShape).background(if (state.syncOn) Green else colors.secondary.copy(alpha = 0.5f)))
                // The leading space keeps the label apart from the dot.
                Text(" ${state.syncLabel}", color = colors.secondary, fontSize = 16.sp)
            }
            Divider()
            // Unkeyed remember keeps one click lambda across recompositions; a click only sets
            // page.value.
            LinkRow("云同步状态与容量", "", onClick = remember { { page.value = AccountPage.SYNC_USAGE } })
        }
    }
}
