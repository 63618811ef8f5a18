/*
 * Membership row in the account column: it shows the membership status and switches the page
 * holder to the membership page when clicked.
 */
package com.gardero.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.MembershipSection(
    current: AccountPanelState,
    page: MutableState<AccountPage?>,
) {
    // An empty membershipText falls back to the fixed open-or-renew label.
    val status = current.membershipText.ifEmpty { "开通 / 续费" }
    // With no keys, the first lambda is kept across recompositions.
    val openMembership = remember { { page.value = AccountPage.MEMBERSHIP } }
    LinkRow(label = "会员", value = status, onClick = openMembership)
}
