/*
 * Wraps payMembership as a function object with no arguments, so a click handler can start payment
 * with the scope, selection, busy and error states, user, client and order it holds.
 */
package com.gardero.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MembershipPayAction(private val scope: CoroutineScope, private val selected: MutableState<String>, private val busy: MutableState<Boolean>, private val error: MutableState<String>, private val context: Context, private val userId: String, private val client: PaymentClient, private val order: MutableState<Order?>) : () -> Unit { override fun invoke() { payMembership(scope, selected, busy, error, context, userId, client, order) } }
