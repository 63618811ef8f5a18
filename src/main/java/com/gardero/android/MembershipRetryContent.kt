/*
 * Shows a retry button that runs loadMembership again in the given scope, passing the same states
 * so that error, catalog, selection, order and opened can be filled in again after a failed load.
 */
package com.gardero.android

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MembershipRetryContent(private val scope: CoroutineScope, private val client: PaymentClient, private val context: Context, private val userId: String, private val error: MutableState<String>, private val catalog: MutableState<Catalog?>, private val selected: MutableState<String>, private val order: MutableState<Order?>, private val opened: MutableState<String>) { @Composable operator fun invoke() { SmallButton("重试") { scope.launch { loadMembership(client, context, userId, error, catalog, selected, order, opened) } } } }
