/*
 * Holds the editable state of a price or indicator alert and converts it between JSON and display
 * text. The companion `from` parses a response object into a draft, with nested parsers for
 * conditions, studies and choices. After edits, `summary` renders each condition card from the
 * operator and study lookup lists, and `savePayload` serializes the draft back through
 * `Condition.payload` and `Notify.payload`. The lookup lists are only read, matched by id with the
 * first match winning, so a duplicate id resolves to its earliest entry.
 */
package com.gardero.android

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Alert draft state for one symbol and resolution: the operators, trigger
 * groups, studies and conditions read from JSON, and the payload it saves with.
 */
data class AlertDraft(
    val token: String,
    val editing: Boolean = false,
    val symbolLabel: String = "",
    val resolution: String = "",
    val resolutionText: String = "",
    val operators: List<Operator> = emptyList(),
    val triggerGroups: List<TriggerGroup> = emptyList(),
    val defaults: Defaults = Defaults(),
    val studies: List<Study> = emptyList(),
    val conditions: List<Condition> = emptyList(),
    val trigger: String = "once",
    val openEnded: Boolean = false,
    val expiresAt: Int = 0,
    val name: String = "",
    val message: String = "",
    val notify: Notify = Notify(),
    val channels: List<String> = emptyList(),
    val price: String = "",
) {
    /**
     * `kind` selects the layout in `summary`. "channel" and "moving" get their own wording, and
     * any other value is laid out as a level comparison. The parser passes the id as the label
     * fallback and "level" as the kind fallback.
     */
    data class Operator(val id: String, val label: String, val kind: String)

    /**
     * A selectable trigger mode; `triggerLabel` searches these by id across all groups.
     */
    data class Trigger(val id: String, val label: String, val detail: String = "")

    /**
     * Groups keep their response order; entries whose id is not a string are dropped at parse
     * time.
     */
    data class TriggerGroup(val title: String, val entries: List<Trigger>)

    /**
     * Trigger ids proposed for a new alert: `defaultTrigger` picks indicatorTrigger once any
     * condition is an indicator condition, and priceTrigger otherwise.
     */
    data class Defaults(
        val priceTrigger: String = "once",
        val indicatorTrigger: String = "once_per_bar_close",
    )

    /**
     * A study offered to indicator conditions; its plots and events supply the labels used by
     * `summary` and the values returned by `plotValue`.
     */
    data class Study(
        val id: String,
        val label: String = "",
        val plots: List<Choice> = emptyList(),
        val events: List<Choice> = emptyList(),
        val chartStudy: String = "",
    )

    /** A plot or event of a study. */
    data class Choice(
        val id: String,
        val label: String = "",
        val type: String = "",
        val value: String = "",
    )

    /** One attached condition row. */
    data class Condition(
        val id: String = UUID.randomUUID().toString(),
        val kind: String = "price",
        /** Non-null for an already-saved condition. */
        val savedIndex: Int? = null,
        val summary: String = "",
        val resolution: String = "",
        val op: String = "crossing",
        val value: String = "",
        val upper: String = "",
        val lower: String = "",
        val amount: String = "",
        val bars: String = "1",
        val study: String = "",
        val studyLabel: String = "",
        val plot: String = "",
        val plotLabel: String = "",
        val comparisonPlot: String = "",
        val comparisonLabel: String = "",
        val eventId: String = "",
        val eventLabel: String = "",
        val eventType: String = "",
        val edited: Boolean = false,
    ) {
        // A keep row stands for a saved condition left as it is. It saves as a bare reference
        // whenever savedIndex is set, and it always shows its stored summary.
        val isKeep get() = kind == "keep"

        /** An untouched, already-saved condition saves as just a `savedIndex`
         *  reference; anything edited (or brand-new) is saved with every field
         *  explicitly. */
        fun payload(): JSONObject {
            // Read once into a local so the null check smart-casts it to Int for both uses below.
            val saved = savedIndex
            // Example: savedIndex 2 with edited false yields {"kind":"keep","savedIndex":2} and
            // drops every other field. A keep row without a savedIndex falls through and is
            // written in full with kind "keep".
            if (saved != null && (isKeep || !edited)) {
                return JSONObject().put("kind", "keep").put("savedIndex", saved)
            }
            // Only ids and raw inputs are sent; the display labels, summary and resolution stay
            // out of the payload.
            val json = JSONObject()
                .put("kind", kind)
                .put("operator", op)
                .put("value", value)
                .put("upper", upper)
                .put("lower", lower)
                .put("amount", amount)
                .put("bars", bars)
                .put("study", study)
                .put("plot", plot)
                .put("comparisonPlot", comparisonPlot)
                .put("eventId", eventId)
            // An edited saved condition still carries its index next to the full fields, while a
            // new row has none.
            saved?.let { json.put("savedIndex", it) }
            return json
        }

        companion object {
            /**
             * `edited` is not read from JSON, so every parsed condition starts untouched and saves
             * as a reference until it is marked edited. `id` gets a fresh random UUID on each
             * parse, so parsing the same JSON twice gives rows that are not equal.
             */
            fun from(o: JSONObject) = Condition(
                kind = o.str("kind", "price"),
                savedIndex = o.whole("savedIndex"),
                summary = o.str("summary"),
                resolution = o.str("resolution"),
                op = o.str("operator", "crossing"),
                value = o.str("value"),
                upper = o.str("upper"),
                lower = o.str("lower"),
                amount = o.str("amount"),
                bars = o.str("bars", "1"),
                study = o.str("study"),
                studyLabel = o.str("studyLabel"),
                plot = o.str("plot"),
                plotLabel = o.str("plotLabel"),
                comparisonPlot = o.str("comparisonPlot"),
                comparisonLabel = o.str("comparisonLabel"),
                eventId = o.str("eventId"),
                eventLabel = o.str("eventLabel"),
                eventType = o.str("eventType"),
            )
        }
    }

    data class Notify(
        val popup: Boolean = true,
        val sound: Boolean = true,
        val email: Boolean = false,
        val appPush: Boolean = false,
        val webhookOn: Boolean = false,
        val webhookUrl: String = "",
    ) {
        /**
         * Every flag and the URL are written, even when webhookOn is false.
         */
        fun payload() = JSONObject()
            .put("popup", popup)
            .put("sound", sound)
            .put("email", email)
            .put("appPush", appPush)
            .put("webhookOn", webhookOn)
            .put("webhookUrl", webhookUrl)
    }

    /** Looks up an operator's metadata by id. */
    fun operatorInfo(id: String): Operator? = operators.firstOrNull { it.id == id }

    fun study(id: String): Study? = studies.firstOrNull { it.id == id }

    /**
     * Gives an empty string when either the study or the plot id is not found.
     */
    fun plotValue(study: String, plot: String): String =
        studies.firstOrNull { it.id == study }?.plots?.firstOrNull { it.id == plot }?.value.orEmpty()

    /**
     * Searches all groups lazily in order and falls back to the raw id, so an unknown trigger id
     * is shown as it is rather than blank.
     */
    fun triggerLabel(id: String): String =
        triggerGroups.asSequence().flatMap { it.entries }.firstOrNull { it.id == id }?.label ?: id

    /**
     * True as soon as one condition has kind "indicator"; an empty list gives false.
     */
    val usesIndicator get() = conditions.any { it.kind == "indicator" }

    val defaultTrigger get() = if (usesIndicator) defaults.indicatorTrigger else defaults.priceTrigger

    /** Keep cards, and untouched cards that already carry a summary, show that
     *  summary; every other card is built from the operator and study data. */
    fun summary(condition: Condition): String {
        // && binds tighter than ||, so this reads: keep, or (not edited and summary non-empty). A
        // keep row returns its summary even when that is empty. An unedited row with an empty
        // summary, such as a freshly created one, is built below.
        if (condition.isKeep || !condition.edited && condition.summary.isNotEmpty()) {
            return condition.summary
        }
        // An unknown operator id is shown as the raw id and laid out as a level comparison.
        val operator = operatorInfo(condition.op)?.label ?: condition.op
        val opKind = operatorInfo(condition.op)?.kind ?: "level"
        return if (condition.kind == "indicator") {
            // A study missing from the list falls back to the labels stored on the condition. With
            // no studyLabel either, the fixed default name is used.
            val studyDef = study(condition.study)
            val studyName = studyDef?.label ?: condition.studyLabel.ifEmpty { "指标" }
            // An event condition shows only the study and event; plot, operator and value are
            // ignored.
            if (condition.eventId.isNotEmpty()) {
                val event = studyDef?.events?.firstOrNull { it.id == condition.eventId }?.label
                    ?: condition.eventLabel
                "$studyName · $event"
            } else {
                val plot = studyDef?.plots?.firstOrNull { it.id == condition.plot }?.label
                    ?: condition.plotLabel
                // With no comparison plot, the typed value is shown. For example, study label
                // "RSI", plot label "RSI", operator label "crossing up" and value 70 give "RSI ·
                // RSI crossing up 70".
                val compare = if (condition.comparisonPlot.isEmpty()) {
                    condition.value
                } else {
                    studyDef?.plots?.firstOrNull { it.id == condition.comparisonPlot }?.label
                        ?: condition.comparisonLabel
                }
                "$studyName · $plot $operator $compare"
            }
        } else when (opKind) {
            "channel" -> "价格 $operator ${condition.lower} – ${condition.upper}"
            "moving" -> {
                // Percent operators are recognised only by the "_percent" suffix on the operator
                // id, not by the label.
                val unit = if (condition.op.endsWith("_percent")) "%" else ""
                // The % sign is stripped from the label so it is not printed twice, and trim
                // removes the space left behind. For example, label "moving up %" with amount 5
                // gives verb "moving up" followed by "5%".
                val verb = operator.replace("%", "").trim()
                "价格 ${condition.bars} 根K线内$verb ${condition.amount}$unit"
            }
            else -> "价格 $operator ${condition.value}"
        }
    }

    /** Builds the JSON body a finished draft saves with, conditions in card
     *  order. */
    fun savePayload(): JSONObject = JSONObject()
        .put("token", token)
        .put("conditions", JSONArray(conditions.map { it.payload() }))
        .put("trigger", trigger)
        .put("openEnded", openEnded)
        .put("expiresAt", expiresAt)
        .put("name", name)
        .put("message", message)
        .put("notify", notify.payload())

    companion object {
        // A constant cap on condition rows; neither `from` nor `savePayload` applies it.
        const val MAX_CONDITIONS = 5

        /** Builds a draft from JSON. Returns null when the response has no
         *  string token. */
        fun from(o: JSONObject): AlertDraft? {
            // `as? String` rejects a token of any other JSON type, such as a number, instead of
            // converting it.
            val token = o.opt("token") as? String ?: return null
            // optJSONObject gives null when the key is missing or not an object, and the whole
            // nested class then falls back to its defaults.
            val defaults = o.optJSONObject("defaults")
            val notify = o.optJSONObject("notify")
            // Lists are kept in response order, which for conditions is the card order
            // `savePayload` later writes.
            return AlertDraft(
                token = token,
                editing = o.bool("editing", false),
                symbolLabel = o.str("symbolLabel"),
                resolution = o.str("resolution"),
                resolutionText = o.str("resolutionText"),
                operators = o.optJSONArray("operators").objects().mapNotNull { op ->
                    val id = op.opt("id") as? String ?: return@mapNotNull null
                    // Operators without a string id are skipped, and the id doubles as the label
                    // fallback.
                    Operator(id, op.str("label", id), op.str("kind", "level"))
                },
                triggerGroups = o.optJSONArray("triggerGroups").objects().map { group ->
                    TriggerGroup(
                        title = group.str("title"),
                        entries = group.optJSONArray("entries").objects().mapNotNull { e ->
                            val id = e.opt("id") as? String ?: return@mapNotNull null
                            Trigger(id, e.str("label", id), e.str("detail"))
                        },
                    )
                },
                defaults = defaults?.let {
                    // Each missing trigger id falls back to the same value as the Defaults
                    // constructor.
                    Defaults(
                        priceTrigger = it.str("priceTrigger", "once"),
                        indicatorTrigger = it.str("indicatorTrigger", "once_per_bar_close"),
                    )
                } ?: Defaults(),
                studies = o.optJSONArray("studies").objects().mapNotNull { study ->
                    val id = study.opt("id") as? String ?: return@mapNotNull null
                    // Studies without a string id are dropped, so conditions that reference them
                    // show their own stored labels in `summary`.
                    Study(
                        id = id,
                        label = study.str("label", id),
                        plots = study.optJSONArray("plots").toChoices(),
                        events = study.optJSONArray("events").toChoices(),
                        chartStudy = study.str("chartStudy"),
                    )
                },
                conditions = o.optJSONArray("conditions").objects().map { Condition.from(it) },
                trigger = o.str("trigger", "once"),
                openEnded = o.bool("openEnded", false),
                expiresAt = o.whole("expiresAt") ?: 0,
                name = o.str("name"),
                message = o.str("message"),
                notify = notify?.let {
                    // Popup and sound fall back to true, while email, app push and the webhook
                    // fall back to off.
                    Notify(
                        popup = it.bool("popup", true),
                        sound = it.bool("sound", true),
                        email = it.bool("email", false),
                        appPush = it.bool("appPush", false),
                        webhookOn = it.bool("webhookOn", false),
                        webhookUrl = it.str("webhookUrl"),
                    )
                } ?: Notify(),
                channels = o.optJSONArray("channels").strings(),
                price = o.str("price"),
            )
        }

        // A shared parser for plots and events. A choice without a string id is dropped, and its
        // label falls back to the id.
        private fun JSONArray?.toChoices(): List<Choice> =
            objects().mapNotNull { c ->
                val id = c.opt("id") as? String ?: return@mapNotNull null
                Choice(id, c.str("label", id), c.str("type"), c.str("value"))
            }
    }
}
