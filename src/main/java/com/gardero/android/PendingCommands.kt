/*
 * Holds commands in arrival order until drain hands them all out and empties the queue. enqueue
 * keeps only the newest view choice for each action, throws away a fixed set of actions, and
 * appends everything else. documentChanged trims the queue down to the view choices.
 */
package com.gardero.android

import org.json.JSONObject

/** Queues commands for later replay.  View choices dedupe by action, so only
 *  the latest of each is kept. */
class PendingCommands {
    private companion object {
        val VIEW_CHOICES = setOf("symbol", "resolution", "previewVisible", "hostState")
    }
    private val items = mutableListOf<JSONObject>()
    val actions: List<String> get() = items.map { it.optString("action") }

    /** Choices replace an earlier one with the same action, the listed
     *  commands are never queued, and every other command queues in order
     *  ("search" among them: its reply ends the spinner search() started). */
    fun enqueue(command: JSONObject) {
        when (val action = command.optString("action")) {
            in VIEW_CHOICES -> items.removeAll {
                it.optString("action") == action
            }
            "quotes", "logos", "searchConfig", "searchFilter",
            "accountInfo", "resume", "snapshot" -> return
        }
        items.add(command)
    }
    /** Drops every queued command except the view choices. */
    fun documentChanged() { items.removeAll { it.optString("action") !in VIEW_CHOICES } }
    /**
     * The copy is taken before clearing, so the returned list keeps its items.
     */
    fun drain(): List<JSONObject> = items.toList().also { items.clear() }
}
