/*
 * Shows the quota text of an AlertState as a 13sp secondary-colored label with 16dp padding on
 * every side.
 */
package com.gardero.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AlertQuotaLabel(current: AlertState, colors: ShellColors) = Text(current.quota, Modifier.padding(16.dp), color = colors.secondary, fontSize = 13.sp)
