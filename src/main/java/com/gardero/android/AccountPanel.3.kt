/*
 * Draws an account panel as one full-size column: a header row with an account icon, the title and
 * the membership line, then a divider, then a stats block and a second divider when there are
 * stats. Every divider, icon tint and text color reads the current LocalShellColors, so the panel
 * follows the surrounding shell palette.
 */
package com.gardero.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal data class AccountStatItem(
  val label: String,
  val value: String,
)

internal data class AccountPanelState(
  val title: String,
  val membershipText: String,
  val authStatus: String?,
)

/**
 * Carries the stats title, the stats list and the join, logout and reset click handlers, which
 * AccountPanel receives alongside the display state.
 */
internal data class AccountPanelCallbacks(
  val statsTitle: String,
  val stats: List<AccountStatItem>,
  val onJoinClick: () -> Unit,
  val onLogoutClick: () -> Unit,
  val onResetClick: () -> Unit,
)

@Composable
internal fun AccountPanel(
  state: AccountPanelState,
  callbacks: AccountPanelCallbacks,
) {
  Column(modifier = Modifier.fillMaxSize()) {
    Header(state = state)
    HorizontalDivider(color = LocalShellColors.current.border)

    // An empty stats list leaves out both the block and its trailing divider, so the panel then
    // ends at the header divider.
    if (callbacks.stats.isNotEmpty()) {
      StatsBlock(
        title = callbacks.statsTitle,
        stats = callbacks.stats,
      )
      HorizontalDivider(color = LocalShellColors.current.border)
    }
  }
}

// Account icon with the holder's title and the membership line beside it.
@Composable
private fun Header(state: AccountPanelState) {
  // Read once here, so the icon and both text lines share one palette.
  val shellColors = LocalShellColors.current
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(16.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The null content description makes screen readers skip the icon, leaving the texts beside it
    // to carry the meaning.
    Icon(
      imageVector = Icons.Filled.AccountCircle,
      contentDescription = null,
      modifier = Modifier.size(52.dp),
      tint = shellColors.secondary,
    )
    Column(
      modifier = Modifier.padding(start = 14.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // A one-line limit keeps a long title from pushing the membership line down.
      Text(
        text = state.title,
        color = shellColors.primary,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
      )
      Text(
        text = state.membershipText,
        modifier = Modifier.padding(top = 4.dp),
        color = shellColors.secondary,
        fontSize = 14.sp,
      )
    }
  }
}
