/*
 * The membership page of the account panel: the offer shelf from the account service
 * (PaymentClient), choosing an offer, creating an order for it, opening the order's payment page
 * outside the app, and reading the order's state again on return or on request. The pending order
 * is kept in PendingOrder, so after a restart the page shows it again and asking for the same offer
 * reuses its request id. A paid order is final: it is forgotten and the account reloaded.
 */
package com.gardero.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun MembershipPage(session: TradingSession, userId: String, membershipText: String, onChanged: () -> Unit) {
    val colors = LocalShellColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = remember(session) { PaymentClient(session) }
    val error = remember { mutableStateOf("") }
    val catalog = remember { mutableStateOf<Catalog?>(null) }
    val selected = remember { mutableStateOf("") }
    val order = remember { mutableStateOf<Order?>(null) }
    // The id of the order whose payment page was opened; coming back to the app reads it again.
    val opened = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // One read at a time, so an older answer cannot overwrite a newer one.
    fun refresh() = scope.launch {
        val current = order.value ?: return@launch
        if (busy.value) return@launch
        busy.value = true
        refreshMembershipOrder(client, current.id, order, error)
        busy.value = false
    }

    LaunchedEffect(userId) { loadMembership(client, context, userId, error, catalog, selected, order, opened) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && opened.value.isNotEmpty() && opened.value == order.value?.id) refresh()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(order.value?.state) {
        if (order.value?.state == "paid") {
            PendingOrder.clear(context)
            opened.value = ""
            onChanged()
        }
    }

    val shelf = catalog.value
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item {
            FormSection("当前权益") {
                Text(membershipText.ifEmpty { "未开通会员" }, Modifier.padding(vertical = 12.dp), colors.primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        if (error.value.isNotEmpty()) item {
            FormSection(null, error.value) {
                MembershipRetryContent(scope, client, context, userId, error, catalog, selected, order, opened)()
            }
        }
        if (shelf == null) {
            if (error.value.isEmpty()) item { Spinner("正在读取会员方案") }
            return@LazyColumn
        }
        item {
            FormSection("选择方案", if (shelf.permanent) "已是永久会员。" else "支付在浏览器中完成，回到这里后刷新订单状态。") {
                shelf.offers.forEachIndexed { index, offer ->
                    if (index > 0) Divider()
                    val chosen = selected.value == offer.sku
                    Row(
                        Modifier.fillMaxWidth().selectable(chosen, enabled = offer.available) { selected.value = offer.sku }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(if (chosen) Icons.Outlined.CheckCircle else Icons.Outlined.Circle, null, Modifier.size(20.dp), if (chosen) Green else colors.secondaryText)
                        Text(offer.title, Modifier.weight(1f), (if (offer.available) colors.primary else colors.tertiaryText), fontSize = 16.sp)
                        Text("${price(offer.cents)} · ${if (offer.days > 0) "${offer.days} 天" else "永久"}", color = colors.secondaryText, fontSize = 14.sp)
                    }
                }
            }
        }
        item {
            FormSection(null) {
                val offer = shelf.offers.find { it.sku == selected.value }
                CenterRow(
                    "开通${offer?.title.orEmpty()}",
                    bold = true,
                    enabled = offer?.available == true && !busy.value,
                    isLoading = busy.value,
                    onClick = MembershipPayAction(scope, selected, busy, error, context, userId, client, order),
                )
            }
        }
        order.value?.let { current ->
            item {
                FormSection("订单", current.error) {
                    Text("${current.title} · ${price(current.cents)}", Modifier.padding(horizontal = 16.dp, vertical = 12.dp), colors.primary, fontSize = 16.sp)
                    Divider()
                    Text("状态：${orderStateText(current.state)}", Modifier.padding(horizontal = 16.dp, vertical = 12.dp), colors.secondaryText, fontSize = 15.sp)
                    current.paymentUrl?.takeIf { current.state == "pending" }?.let { url ->
                        Divider()
                        CenterRow("去支付") {
                            opened.value = current.id
                            // A browser or wallet app takes the payment; without one nothing opens.
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        }
                    }
                    Divider()
                    CenterRow("刷新订单状态", enabled = !busy.value, isLoading = busy.value) { refresh() }
                }
            }
        }
    }
}

private fun price(cents: Int) = String.format(Locale.US, "¥%.2f", cents / 100.0)

private fun orderStateText(state: String) = when (state) {
    "pending" -> "待支付"
    "paid" -> "已支付"
    else -> state
}

/** The user-facing text for a PaymentClient failure code: membership, and the account panel's AccountAuth calls. */
internal fun accountServiceError(code: String?) = when (code) {
    null -> "网络较慢，请稍后再试。"
    "account_login_required" -> "请先登录。"
    "already_permanent" -> "已是永久会员。"
    "invalid_display_name" -> "这个昵称不能使用，请换一个。"
    else -> "操作暂未完成（$code），请稍后重试。"
}

/**
 * Loads the shelf and keeps the selection on an available offer; an order left from an earlier
 * run (PendingOrder) is read again and counts as opened.
 */
internal suspend fun loadMembership(
    client: PaymentClient,
    context: Context,
    userId: String,
    error: MutableState<String>,
    catalog: MutableState<Catalog?>,
    selected: MutableState<String>,
    order: MutableState<Order?>,
    opened: MutableState<String>,
) {
    error.value = ""
    try {
        val shelf = client.catalog()
        catalog.value = shelf
        if (shelf.offers.none { it.sku == selected.value && it.available }) {
            selected.value = shelf.offers.firstOrNull { it.available }?.sku.orEmpty()
        }
        val pending = PendingOrder.read(context, userId)
        if (pending != null && order.value == null) {
            order.value = client.refresh(pending.first)
            opened.value = pending.first
        }
    } catch (e: PaymentClient.Failure) {
        error.value = accountServiceError(e.code)
    }
}

/**
 * Creates an order for the selected offer and keeps it as the pending order. Asking again for the
 * offer of the pending order reuses its request id, so the service hands back the same order.
 */
internal fun payMembership(
    scope: CoroutineScope,
    selected: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    userId: String,
    client: PaymentClient,
    order: MutableState<Order?>,
) {
    val sku = selected.value
    if (sku.isEmpty() || busy.value) return
    scope.launch {
        busy.value = true
        error.value = ""
        val pending = PendingOrder.read(context, userId)
        val request = pending?.takeIf { order.value?.id == it.first && order.value?.sku == sku }?.second
            ?: UUID.randomUUID().toString()
        try {
            val created = client.create(sku, request)
            PendingOrder.write(context, userId, created.id, request)
            order.value = created
        } catch (e: PaymentClient.Failure) {
            error.value = accountServiceError(e.code)
        }
        busy.value = false
    }
}

/** Reads the order's state again. */
private suspend fun refreshMembershipOrder(client: PaymentClient, id: String, order: MutableState<Order?>, error: MutableState<String>) {
    try {
        order.value = client.refresh(id)
        error.value = ""
    } catch (e: PaymentClient.Failure) {
        error.value = accountServiceError(e.code)
    }
}
