/*
 * Turns a watchlist's ordered symbol strings into display rows, then reorders or filters them.
 * build walks the symbols once, counting repeats and tracking whether a collapsed group is open.
 * sorted reorders only the runs of symbol rows between anchor rows. flagged collects color-marked
 * symbols across several lists. build and flagged map symbols to display names from the list's
 * items, keeping the first name seen per symbol.
 */
package com.gardero.android

/**
 * Projection of a watchlist into display rows: `###` entries become headers,
 * group anchors become group rows, and members of a collapsed group are hidden.
 * Repeated symbols get disambiguated row `id`s (`<symbol>#<n>` for the n-th repeat).
 */
internal object WatchlistRows {

    /**
     * Sorts symbol rows within each section between group/header anchors.
     * Nulls last, ties keep first-appearance order.
     */
    fun sorted(
        rows: List<WatchlistRow>,
        ascending: Boolean,
        value: (WatchlistRow) -> Double?,
    ): List<WatchlistRow> {
        val result = mutableListOf<WatchlistRow>()
        val section = mutableListOf<WatchlistRow>()

        fun flush() {
            // Pairs each row with its position and value, sorts, then keeps only the rows; for
            // example ascending values 3, null, 1 come out as 1, 3, null.
            result += section
                .withIndex()
                .map { Triple(it.index, it.value, value(it.value)) }
                .sortedWith { (ai, _, av), (bi, _, bv) ->
                    if (av != null && bv != null && av != bv) {
                        // Descending swaps the operands rather than negating the result.
                        if (ascending) av.compareTo(bv) else bv.compareTo(av)
                    } else if (av == null && bv != null) {
                        1
                    } else if (av != null && bv == null) {
                        -1
                    } else {
                        // Equal values or two nulls fall back to the original index, so tied rows
                        // keep their input order.
                        ai.compareTo(bi)
                    }
                }
                .map { it.second }
            section.clear()
        }

        rows.forEach { row ->
            if (row.kind == RowKind.SYMBOL) {
                section += row
            } else {
                // Groups/headers are anchors: they end a section and keep their place.
                flush()
                result += row
            }
        }
        // Symbols after the last anchor are sorted only by this final flush.
        flush()
        return result
    }

    fun build(list: WatchlistProjection): List<WatchlistRow> {
        val names = LinkedHashMap<String, String?>()
        for (item in list.items.orEmpty()) {
            // If a symbol appears in several items, the first item's name is kept; an empty name
            // counts as none, so the row falls back to the symbol label.
            if (item.symbol !in names) names[item.symbol] = item.name.ifEmpty { null }
        }
        val groupByAnchor = LinkedHashMap<String, WatchlistGroup>()
        for (group in list.groups.orEmpty()) {
            if (group.anchor !in groupByAnchor) groupByAnchor[group.anchor] = group
        }
        val seen = mutableMapOf<String, Int>()
        val out = mutableListOf<WatchlistRow>()
        var skipping = false // inside a collapsed group section
        list.symbols.forEach { raw ->
            val nth = seen[raw] ?: 0
            seen[raw] = nth + 1
            // For example, AAPL listed three times yields the ids AAPL, AAPL#1 and AAPL#2.
            val id = if (nth == 0) raw else "$raw#$nth"
            // Headers return before the group check, so they never open a group and leave skipping
            // unchanged, and a header inside a collapsed group is still shown.
            if (raw.startsWith("###")) {
                val name = raw.drop(3)
                out += WatchlistRow(id, RowKind.HEADER, raw, name, name)
                return@forEach
            }
            // Only the first occurrence of an anchor opens a group, and later repeats are plain
            // symbols.
            val group = if (nth == 0) groupByAnchor[raw] else null
            val isGroup = group != null
            if (group != null) {
                out += WatchlistRow(
                    id = "group:${group.id}",
                    kind = RowKind.GROUP,
                    symbol = raw,
                    title = group.name,
                    name = group.name,
                    groupID = group.id,
                    expanded = group.expanded,
                )
                skipping = !group.expanded
            }
            // The anchor itself is always emitted as a symbol row right after its group row, even
            // when the group is collapsed, and skipping lasts until another group row resets it.
            if (skipping && !isGroup) return@forEach
            out += WatchlistRow(
                id = id,
                kind = RowKind.SYMBOL,
                symbol = raw,
                title = mobileSymbolLabel(raw),
                name = names[raw] ?: mobileSymbolLabel(raw),
                mark = list.marks?.get(raw),
            )
        }
        return out
    }

    /**
     * Cross-watchlist color projection: `color`-marked non-header symbols
     * from every watchlist, deduped by raw ticker (first occurrence wins).
     */
    fun flagged(
        lists: List<WatchlistProjection>,
        color: String,
    ): List<FlaggedWatchlistRow> {
        val seen = mutableSetOf<String>()
        val rows = mutableListOf<FlaggedWatchlistRow>()
        for (list in lists) {
            // Lists with no marks contribute nothing.
            val marks = list.marks ?: continue
            val names = LinkedHashMap<String, String?>()
            for (item in list.items.orEmpty()) {
                if (item.symbol !in names) names[item.symbol] = item.name.ifEmpty { null }
            }
            list.symbols.forEach { raw ->
                if (marks[raw] == color && !raw.startsWith("###") && seen.add(raw)) {
                    rows += FlaggedWatchlistRow(
                        WatchlistRow(
                            id = raw,
                            kind = RowKind.SYMBOL,
                            symbol = raw,
                            title = mobileSymbolLabel(raw),
                            name = names[raw] ?: mobileSymbolLabel(raw),
                            mark = color,
                        ),
                        list.id,
                    )
                }
            }
        }
        return rows
    }
}
