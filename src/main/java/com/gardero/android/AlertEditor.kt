/*
 * The alert editor over the alert centre: for a new alert, an existing one (by id) or the page's
 * request for an alert on a study. It loads the draft through session.alertRequest ("draft" or
 * "study"), edits the conditions (up to AlertDraft.MAX_CONDITIONS) with the operators, studies,
 * plots and events the draft carries, the trigger, expiry, name, message and notify channels,
 * shows each condition's AlertDraft.summary, and saves savePayload() ("save"); an existing alert
 * can be deleted here. A condition without its value is refused before anything is sent.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Labels of the notify channels a draft may offer. */
private val channelLabels = linkedMapOf(
    "popup" to "弹窗", "sound" to "声音", "email" to "邮件", "appPush" to "应用推送", "webhook" to "Webhook"
)

/**
 * [id] is NEW_ALERT or the alert's id; [study] the study the page asked an alert for. [saved]
 * gets the alert state the page answered a save or delete with.
 */
@Composable
internal fun AlertEditor(session: TradingSession, id: String, study: String?, close: () -> Unit, saved: (AlertState?) -> Unit) {
    // The editor's state lives here: the loaded draft, a load error, a busy flag for a pending
    // request and the notice shown above the form.
    val colors = LocalShellColors.current
    val scope = rememberCoroutineScope()
    // Stays null until a load succeeds, and every edit below replaces the whole draft with a copy.
    var draft by remember { mutableStateOf<AlertDraft?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<ShellNotice?>(null) }
    // Until the user picks a trigger, a new alert follows the draft's default for its conditions.
    var triggerChosen by remember { mutableStateOf(false) }

    // Runs again whenever id or study changes. A study request takes precedence over the id, and a
    // new alert is asked for with an empty id, the same way send() passes it.
    LaunchedEffect(id, study) {
        val reply = if (study != null) session.alertRequest("study", id = study)
        else session.alertRequest("draft", id = if (id == NEW_ALERT) "" else id)
        val loaded = reply.draft
        if (reply.ok && loaded != null) {
            draft = loaded
            // An existing alert keeps its saved trigger. A new one leaves triggerChosen false, so
            // edit() keeps resetting the trigger to the draft's default until the user picks one.
            triggerChosen = loaded.editing
        } else loadError = reply.message.ifEmpty { "读取警报失败" }
    }
    // The callback clears the notice, so an error or limit message does not stay up indefinitely.
    NoticeTimeout(notice) { notice = null }
    // Only condition changes (card edits, add, remove) go through here. If no trigger has been
    // chosen, the trigger comes from the new draft's defaultTrigger, so adding or changing a
    // condition can change a new alert's trigger.
    fun edit(next: AlertDraft) {
        draft = if (triggerChosen) next else next.copy(trigger = next.defaultTrigger)
    }
    // Used for both save and delete. busy disables both buttons until the reply arrives. On
    // success the page's new state goes to saved before the editor closes; on failure the editor
    // stays open and shows the message.
    fun send(op: String, ids: List<String> = emptyList(), form: org.json.JSONObject? = null) {
        busy = true
        scope.launch {
            val reply = session.alertRequest(op, ids, if (id == NEW_ALERT) "" else id, form)
            busy = false
            if (reply.ok) {
                saved(reply.state)
                close()
            } else notice = ShellNotice(reply.message.ifEmpty { "操作失败，请稍后重试。" }, true)
        }
    }

    FullScreenLayer(close) {
        Column(Modifier.fillMaxSize().background(colors.background).systemBarsPadding()) {
            // The local snapshot is the draft as of this composition. Every callback below builds
            // its copy from it rather than from the live state.
            val current = draft
            // The title shows editing only once a loaded draft says so, so it reads as new while
            // loading.
            PanelHeader(if (current?.editing == true) "编辑警报" else "新建警报", close)
            notice?.let { AlertNoticeText(it) }
            when {
                // A load error takes precedence over everything; with no draft and no error the
                // loading row is shown.
                loadError != null -> EmptyRow(loadError.orEmpty(), null)
                current == null -> EmptyRow("正在读取警报…", null)
                else -> {
                    // The form takes the remaining height and scrolls, which keeps the delete and
                    // save row pinned below it.
                    Column(
                        Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Joins only the non-empty parts. For example, symbolLabel "ABC",
                        // resolutionText "1h" and price "12.5" give "ABC · 1h  现价 12.5".
                        Text(
                            listOf(current.symbolLabel, current.resolutionText).filter { it.isNotEmpty() }.joinToString(" · ") +
                                if (current.price.isNotEmpty()) "  现价 ${current.price}" else "",
                            color = colors.secondary, fontSize = 13.sp
                        )
                        // Each card edits its condition by index. Remove is passed only when more
                        // than one condition exists, so the last remaining condition cannot be
                        // removed here.
                        current.conditions.forEachIndexed { index, condition ->
                            AlertConditionCard(current, index, condition, { edit(current.copy(conditions = current.conditions.replace(index, it))) },
                                if (current.conditions.size > 1) {
                                    { edit(current.copy(conditions = current.conditions.filterIndexed { i, _ -> i != index })) }
                                } else null)
                        }
                        // At MAX_CONDITIONS the add is refused with a notice. Otherwise a new
                        // level condition at the current price is appended through edit().
                        TextButton({
                            if (current.conditions.size >= AlertDraft.MAX_CONDITIONS) {
                                notice = ShellNotice("最多只能设置 ${AlertDraft.MAX_CONDITIONS} 个条件", true)
                            } else edit(current.copy(conditions = current.conditions + current.newCondition()))
                        }) { Text("添加条件", color = colors.accent) }
                        // Picking a trigger locks it in for later condition edits. It writes the
                        // draft directly, so the default is not applied on top of the choice.
                        AlertTriggerSection(current) { triggerChosen = true; draft = current.copy(trigger = it) }
                        // Expiry, name, message and notify write the draft directly and leave the
                        // trigger as it is.
                        AlertExpirySection(current) { draft = it }
                        AlertField(current.name, "名称", { draft = current.copy(name = it) }, Modifier.fillMaxWidth())
                        AlertField(current.message, "消息", { draft = current.copy(message = it) }, Modifier.fillMaxWidth())
                        AlertNotifySection(current) { draft = current.copy(notify = it) }
                    }
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Delete appears only for a loaded existing alert. Its id goes out as the
                        // one-element ids list.
                        if (current.editing && id != NEW_ALERT) {
                            TextButton({ send("delete", listOf(id)) }, enabled = !busy) { Text("删除警报", color = Red) }
                        }
                        Spacer(Modifier.weight(1f))
                        TextButton({
                            // Finds the first condition that lacks its number. The notice counts
                            // from one, so index 1 reads "条件 2"; nothing is sent until every
                            // condition passes.
                            val missing = current.conditions.indexOfFirst { current.missesValue(it) }
                            if (missing >= 0) notice = ShellNotice("请填写条件 ${missing + 1} 的数值", true)
                            else send("save", form = current.savePayload())
                        }, enabled = !busy) { Text("保存", color = colors.accent, fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
        }
    }
}

/**
 * Returns a new list with the element at index swapped. An index outside the list returns an
 * unchanged copy.
 */
private fun <T> List<T>.replace(index: Int, item: T) = mapIndexed { i, old -> if (i == index) item else old }

/** A new price condition: the first level operator at the current price. */
private fun AlertDraft.newCondition() = AlertDraft.Condition(
    op = operators.firstOrNull { it.kind == "level" }?.id ?: "crossing", value = price, edited = true
)

/** True when an edited condition lacks the number its operator compares with. */
private fun AlertDraft.missesValue(c: AlertDraft.Condition): Boolean = when {
    // A kept condition or one tied to a study event needs no number. Indicators are checked before
    // operator kinds, and everything else, including an unknown operator, needs value.
    c.isKeep || c.eventId.isNotEmpty() -> false
    // An indicator compared with another plot passes even with a blank value.
    c.kind == "indicator" -> c.comparisonPlot.isEmpty() && c.value.isBlank()
    // Channel operators need both bounds and moving ones need both amount and bars; these are the
    // same fields the card shows for those kinds.
    operatorInfo(c.op)?.kind == "channel" -> c.lower.isBlank() || c.upper.isBlank()
    operatorInfo(c.op)?.kind == "moving" -> c.amount.isBlank() || c.bars.isBlank()
    else -> c.value.isBlank()
}

/**
 * One condition: its summary, then (unless it stands for a saved condition kept as it is) price
 * or indicator, the study with its plot or event, the operator and the values the operator takes.
 */
@Composable
private fun AlertConditionCard(
    draft: AlertDraft, index: Int, c: AlertDraft.Condition, update: (AlertDraft.Condition) -> Unit, remove: (() -> Unit)?
) {
    val colors = LocalShellColors.current
    // Any change made from the card marks the condition as edited.
    fun change(next: AlertDraft.Condition) = update(next.copy(edited = true))
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(colors.secondaryBackground).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("条件 ${index + 1}", Modifier.weight(1f), color = colors.secondary, fontSize = 12.sp)
            remove?.let { TextButton(it) { Text("移除", color = colors.accent, fontSize = 13.sp) } }
        }
        // The summary is shown for every condition, even one kept unchanged.
        Text(draft.summary(c), color = colors.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // A kept condition shows only its summary and offers no editors.
        if (c.isKeep) return@Column
        // The price/indicator switch is offered only when the draft carries studies to pick from.
        if (draft.studies.isNotEmpty()) {
            AlertChoices(listOf("price" to "价格", "indicator" to "指标"), c.kind) { kind ->
                if (kind == c.kind) return@AlertChoices
                // Switching to indicator starts at the first study and its first plot (empty if it
                // has none), with the value taken from that plot. Switching to price resets the
                // value to the current price. Either way any event is cleared.
                val study = draft.studies.first()
                val plot = study.plots.firstOrNull()?.id.orEmpty()
                change(
                    if (kind == "price") c.copy(kind = kind, eventId = "", value = draft.price)
                    else c.copy(kind = kind, study = study.id, plot = plot, eventId = "", value = draft.plotValue(study.id, plot))
                )
            }
        }
        if (c.kind == "indicator") {
            // Choosing a study resets the plot to that study's first plot, clears the event and
            // reloads the value.
            AlertChoices(draft.studies.map { it.id to it.label }, c.study) { id ->
                val plot = draft.study(id)?.plots?.firstOrNull()?.id.orEmpty()
                change(c.copy(study = id, plot = plot, eventId = "", value = draft.plotValue(id, plot)))
            }
            // The study is null when c.study is not among the draft's studies; then neither plot
            // nor event choices are shown.
            val study = draft.study(c.study)
            if (!study?.plots.isNullOrEmpty()) {
                // While an event is chosen, no plot is highlighted. Picking a plot clears the
                // event and takes that plot's value.
                AlertChoices(study!!.plots.map { it.id to it.label }, if (c.eventId.isEmpty()) c.plot else "") {
                    change(c.copy(plot = it, eventId = "", value = draft.plotValue(c.study, it)))
                }
            }
            if (!study?.events.isNullOrEmpty()) {
                // The event's label and type are copied from the study's own entry, which first
                // always finds because the ids come from that same list.
                AlertChoices(study!!.events.map { it.id to it.label }, c.eventId) { event ->
                    val choice = study.events.first { it.id == event }
                    change(c.copy(eventId = event, eventLabel = choice.label, eventType = choice.type))
                }
            }
            // An event condition ends here: it has no operator or value to edit.
            if (c.eventId.isNotEmpty()) return@Column
        }
        // Indicator conditions are offered only level operators; price conditions get all of them.
        val operators = if (c.kind == "indicator") draft.operators.filter { it.kind == "level" } else draft.operators
        AlertChoices(operators.map { it.id to it.label }, c.op) { change(c.copy(op = it)) }
        // The fields shown depend on the operator kind and match what missesValue checks.
        when (draft.operatorInfo(c.op)?.kind) {
            "channel" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AlertField(c.lower, "下限", { change(c.copy(lower = it)) }, Modifier.weight(1f))
                AlertField(c.upper, "上限", { change(c.copy(upper = it)) }, Modifier.weight(1f))
            }
            "moving" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AlertField(c.amount, "幅度", { change(c.copy(amount = it)) }, Modifier.weight(1f))
                AlertField(c.bars, "K线数", { change(c.copy(bars = it)) }, Modifier.weight(1f))
            }
            else -> AlertField(c.value, "数值", { change(c.copy(value = it)) }, Modifier.fillMaxWidth())
        }
    }
}

/** The trigger groups, each a row of choices, with the chosen one's detail. */
@Composable
private fun AlertTriggerSection(draft: AlertDraft, choose: (String) -> Unit) {
    val colors = LocalShellColors.current
    // Without trigger groups the whole section, including the current trigger line, is hidden.
    if (draft.triggerGroups.isEmpty()) return
    Text("触发：${draft.triggerLabel(draft.trigger)}", color = colors.primary, fontSize = 15.sp)
    draft.triggerGroups.forEach { group ->
        if (group.title.isNotEmpty()) Text(group.title, color = colors.secondary, fontSize = 12.sp)
        AlertChoices(group.entries.map { it.id to it.label }, draft.trigger, choose)
    }
    // The chosen trigger's detail is searched for across every group and shown only when it is not
    // empty.
    draft.triggerGroups.flatMap { it.entries }.firstOrNull { it.id == draft.trigger }?.detail?.takeIf { it.isNotEmpty() }
        ?.let { Text(it, color = colors.secondary, fontSize = 12.sp) }
}

/** Open-ended, or ending one day, week or month from now. */
@Composable
private fun AlertExpirySection(draft: AlertDraft, change: (AlertDraft) -> Unit) {
    val colors = LocalShellColors.current
    // When the alert is open-ended, no expiry date or presets are shown.
    AlertSwitch("永不过期", draft.openEnded) { change(draft.copy(openEnded = it)) }
    if (draft.openEnded) return
    Text("到期：${AlertTime.text(draft.expiresAt).ifEmpty { "未设置" }}", color = colors.secondary, fontSize = 13.sp)
    // Epoch seconds are read on each recomposition. A preset adds whole days, so "7" sets now +
    // 604800; "" as the chosen id leaves no preset highlighted.
    val now = (System.currentTimeMillis() / 1000).toInt()
    AlertChoices(listOf("1" to "1天", "7" to "1周", "30" to "1月"), "") { days ->
        change(draft.copy(expiresAt = now + days.toInt() * 86_400))
    }
}

/** A switch per channel the draft offers (all when it names none); turning on app push enables push. */
@Composable
private fun AlertNotifySection(draft: AlertDraft, change: (AlertDraft.Notify) -> Unit) {
    val colors = LocalShellColors.current
    val enablePush = rememberPushEnabler()
    val notify = draft.notify
    Text("通知方式", color = colors.primary, fontSize = 15.sp)
    // Channels are shown in the draft's order, or all five in channelLabels order when the draft
    // names none. A name not handled by the when branches gets no row.
    draft.channels.ifEmpty { channelLabels.keys.toList() }.forEach { channel ->
        val label = channelLabels[channel] ?: channel
        when (channel) {
            "popup" -> AlertSwitch(label, notify.popup) { change(notify.copy(popup = it)) }
            "sound" -> AlertSwitch(label, notify.sound) { change(notify.copy(sound = it)) }
            "email" -> AlertSwitch(label, notify.email) { change(notify.copy(email = it)) }
            "appPush" -> {
                AlertSwitch(label, notify.appPush) {
                    // Only switching app push on asks for push permission; switching it off just
                    // updates notify.
                    if (it) enablePush()
                    change(notify.copy(appPush = it))
                }
                // A note explains that push is denied while app push stays switched on.
                if (notify.appPush && PushRegistry.denied) PushDeniedNote()
            }
            "webhook" -> {
                AlertSwitch(label, notify.webhookOn) { change(notify.copy(webhookOn = it)) }
                // The address field appears only while the webhook is on. Switching it off keeps
                // webhookUrl in the copy.
                if (notify.webhookOn) AlertField(notify.webhookUrl, "Webhook 地址", { change(notify.copy(webhookUrl = it)) }, Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun AlertSwitch(label: String, on: Boolean, change: (Boolean) -> Unit) {
    val colors = LocalShellColors.current
    // The whole row is the toggle. The Switch has no handler of its own, so touches and semantics
    // go through the row.
    Row(Modifier.fillMaxWidth().toggleable(on, role = Role.Switch, onValueChange = change), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = colors.primary, fontSize = 15.sp)
        Switch(on, null)
    }
}

/** A wrapping row of choices (id to label); the chosen one is drawn in the accent colour. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AlertChoices(choices: List<Pair<String, String>>, chosen: String, choose: (String) -> Unit) {
    val colors = LocalShellColors.current
    // Choices wrap onto more lines when they do not fit the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        choices.forEach { (id, label) ->
            val on = id == chosen
            // Clipping before clickable keeps the ripple inside the pill. Padding after clickable
            // keeps the whole padded pill tappable.
            Text(
                label,
                Modifier.clip(RoundedCornerShape(14.dp)).border(1.dp, if (on) colors.accent else colors.separator, RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button) { choose(id) }.padding(horizontal = 10.dp, vertical = 5.dp),
                color = if (on) colors.accent else colors.primary, fontSize = 13.sp
            )
        }
    }
}
