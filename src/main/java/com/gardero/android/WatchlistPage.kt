/*
 * The watchlist page shown while the chart is collapsed: the lists to choose from, the mark colors
 * that gather flagged symbols across lists, a header whose price and change columns quick-sort the
 * rows, and the rows of session.listRows (section headers, groups that expand and collapse, and
 * symbols with logo, names, mark and live quote). Each symbol row asks for its quote while shown.
 */
package com.gardero.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * [list] is the selected watchlist. onAction gets a bridge action, its value and the list id
 * ("remove" a symbol, "watchlistGroup" to expand or collapse a group); onRename gets the list id,
 * group id and current name of a group held down.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun WatchlistPage(
    session: TradingSession,
    list: WatchlistProjection?,
    onSelect: (String) -> Unit,
    onOpen: (String) -> Unit,
    onSearch: () -> Unit,
    onDefaultSearch: () -> Unit,
    onAction: (String, String, String) -> Unit,
    onRename: (String, String, String) -> Unit
) {
    // The selected mark colour and the quick sort live in `remember` state without keys, so they
    // persist across recompositions. They reset only when the page leaves composition.
    val colors = LocalShellColors.current
    val projection = session.projection
    val lists = projection?.lists.orEmpty()
    // `flag` holds the hex of the mark colour being shown. Null means the page shows the rows of
    // the selected list.
    var flag by remember { mutableStateOf<String?>(null) }
    // Null keeps the rows in the order `entries` gives them; otherwise it names the column field
    // and direction.
    var sort by remember { mutableStateOf<WatchlistSort?>(null) }
    // Flagged rows come from several lists, so each row keeps the id of the list it is in.
    val entries = flag?.let { color -> WatchlistRows.flagged(lists, color).map { it.row to it.listID } }
        ?: list?.let { l -> session.listRows[l.id].orEmpty().map { it to l.id } }.orEmpty()
    // Maps each row id to the list that holds it. If two lists contain the same row id,
    // `associate` keeps the last pair.
    val listIds = entries.associate { (row, id) -> row.id to id }
    // Sorting happens on every recomposition, using each row's current quote through `quoteValue`.
    // So the order can change as prices move while a sort is active.
    val rows = sort?.let { s ->
        WatchlistRows.sorted(entries.map { it.first }, s.ascending) { row -> quoteValue(session.quotes.box(row.symbol).quote, s.field) }
    } ?: entries.map { it.first }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("自选", Modifier.weight(1f), color = colors.primary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            CircleButton(Icons.Filled.Add, "添加代码", onClick = onSearch)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A list chip is marked selected only while no colour filter is on, and tapping it
            // clears the filter before selecting the list. An empty title shows as "自选".
            lists.forEach { item ->
                Chip(item.title.ifEmpty { "自选" }, flag == null && item.id == list?.id) { flag = null; onSelect(item.id) }
            }
            // Only colours found among the values of some list's marks get a chip. The chip's dot
            // appears only when `argb` gives a value, and tapping the active colour chip turns the
            // filter off.
            WatchlistMarkColor.all.filter { (hex, _) -> lists.any { it.marks?.containsValue(hex) == true } }.forEach { (hex, name) ->
                Chip(name, flag == hex, WatchlistMarkColor.argb(hex)?.let { Color(it) }) { flag = if (flag == hex) null else hex }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp)) {
            Text("名称", Modifier.weight(1f), color = colors.secondary, fontSize = 12.sp)
            listOf("last" to "最新价", "changePercent" to "涨跌幅").forEach { (field, label) ->
                val arrow = if (sort?.field != field) "" else if (sort!!.ascending) "↑" else "↓"
                Text(
                    label + arrow,
                    Modifier.width(88.dp).clickable {
                        // Each tap on a column goes descending, ascending, then back to the list's order.
                        sort = when {
                            // Trace for the change column: null becomes (changePercent,
                            // descending), then (changePercent, ascending), then null. Tapping the
                            // other column at any step starts it over at descending.
                            sort?.field != field -> WatchlistSort(field)
                            sort?.ascending == false -> WatchlistSort(field, ascending = true)
                            else -> null
                        }
                    },
                    color = if (arrow.isEmpty()) colors.secondary else colors.accent,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End
                )
            }
        }
        when {
            // The `list == null` case is checked first, so a colour filter shows nothing without a
            // selected list. A null projection reads as "还没有自选", because `null == false` is false.
            list == null -> Empty(if (projection?.watchlistsReady == false) "正在读取自选…" else "还没有自选", "搜索代码", onDefaultSearch)
            // This also covers a colour filter that matches no rows.
            rows.isEmpty() -> Empty("这个列表还没有代码", "添加代码", onSearch)
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 150.dp)) {
                // Row ids are the lazy keys, so a row keeps its item state when the sort reorders
                // the rows.
                items(rows, key = { it.id }) { row ->
                    val listID = listIds[row.id] ?: list.id
                    when (row.kind) {
                        RowKind.HEADER -> Text(
                            row.title, Modifier.padding(start = 20.dp, top = 14.dp, bottom = 4.dp),
                            color = colors.secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                        )
                        // A tap asks for the opposite of the group's current expanded state; a
                        // long press opens the rename. The row does not flip itself; it waits for
                        // new `listRows`.
                        RowKind.GROUP -> Row(
                            Modifier.fillMaxWidth().combinedClickable(
                                onLongClickLabel = "重命名分组",
                                onLongClick = { onRename(listID, row.groupID.orEmpty(), row.title) }
                            ) {
                                // If `groupID` is null, org.json's `put` drops the key rather than
                                // writing a null value.
                                val command = JSONObject().put("op", "expand").put("groupID", row.groupID).put("expanded", !row.expanded)
                                onAction("watchlistGroup", command.toString(), listID)
                            }.padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                if (row.expanded) Icons.Filled.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                if (row.expanded) "收起" else "展开", Modifier.size(18.dp), colors.secondary
                            )
                            Text(row.title, Modifier.padding(start = 4.dp), color = colors.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // The tap opens the symbol; the removal comes only from the long-press
                        // menu, with the row's own list id.
                        RowKind.SYMBOL -> SymbolRow(session, row, { onOpen(row.symbol) }) { onAction("remove", row.symbol, listID) }
                    }
                }
            }
        }
    }
}

/** A symbol row: mark bar, logo, names by the display's name mode, price and change; held down, it offers removal. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SymbolRow(session: TradingSession, row: WatchlistRow, open: () -> Unit, remove: () -> Unit) {
    val colors = LocalShellColors.current
    val display = session.projection?.watchlistDisplay
    // Called on every row while it is shown, so only visible symbols ask the session for quotes.
    val quote = shownQuote(session, row.symbol)
    var menu by remember { mutableStateOf(false) }
    // With mode "name", only the name shows; with "symbol", only the title. Any other mode,
    // including a missing display, shows the title with the name beneath it, unless the name
    // equals the title.
    val (first, second) = when (display?.nameMode) {
        "name" -> row.name to null
        "symbol" -> row.title to null
        else -> row.title to row.name.takeIf { it != row.title }
    }
    Box {
        Row(
            Modifier.fillMaxWidth().height(58.dp).combinedClickable(onLongClickLabel = "更多", onLongClick = { menu = true }, onClick = open)
                .padding(end = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A row without a mark still gets the 4 dp bar, drawn transparent, so names line up
            // across rows. Only a marked bar gets an accessibility label.
            val mark = WatchlistMarkColor.argb(row.mark)
            Box(
                Modifier.width(4.dp).height(30.dp).background(mark?.let { Color(it) } ?: Color.Transparent, RoundedCornerShape(2.dp))
                    .then(if (mark != null) Modifier.semantics { contentDescription = WatchlistMarkColor.named(row.mark) + "标记" } else Modifier)
            )
            // Logos show unless the display explicitly turns them off or reports them unavailable.
            // A null display shows them.
            if (display?.showLogo != false && display?.logoAvailable != false) {
                val logo = session.logos.image(row.symbol)
                // While no image is loaded, a plain circle holds the logo's place, so the text
                // does not shift when the image arrives.
                if (logo != null) Image(logo, null, Modifier.padding(start = 12.dp).size(30.dp).clip(CircleShape))
                else Box(Modifier.padding(start = 12.dp).size(30.dp).background(colors.secondaryBackground, CircleShape))
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(first, color = colors.primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Metrics follow the display's order. Ids the quote lacks, or all of them when
                // there is no quote, are skipped.
                val metrics = display?.metrics.orEmpty().mapNotNull { id -> quote?.metrics?.firstOrNull { it.id == id }?.text }
                (listOfNotNull(second) + metrics).takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(" · "), color = colors.secondary, fontSize = 12.sp, maxLines = 1)
                }
            }
            // When quotes are marked stale, the change column turns grey whatever the direction.
            val tone = if (session.quotes.stale) colors.secondary else changeColor(quote?.changePercent, colors)
            Text(priceLabel(quote), Modifier.width(88.dp), color = colors.primary, fontSize = 15.sp, textAlign = TextAlign.End)
            // Unlike the price, the change label can be null, so the dash is added here.
            Text(changeLabel(quote) ?: "—", Modifier.width(88.dp), color = tone, fontSize = 15.sp, textAlign = TextAlign.End)
        }
        // Choosing the item closes the menu before calling `remove`.
        DropdownMenu(menu, { menu = false }) {
            DropdownMenuItem(text = { Text("移出自选") }, onClick = { menu = false; remove() })
        }
    }
}

/** [symbol]'s quote, streamed while the caller is composed. */
@Composable
internal fun shownQuote(session: TradingSession, symbol: String): QuoteProjection? {
    // The effect is keyed on `symbol`. When the symbol changes, the old one is released in
    // `onDispose` before the new one is requested.
    DisposableEffect(symbol) {
        session.showQuote(symbol, true)
        onDispose { session.showQuote(symbol, false) }
    }
    // Reads the box each time the caller recomposes, and may be null before the first quote
    // arrives.
    return session.quotes.box(symbol).quote
}

/** The page's price text, else the last price; a dash without a quote. */
internal fun priceLabel(quote: QuoteProjection?) = quote?.priceText ?: quote?.last?.let { "%.2f".format(it) } ?: "—"

/** The page's change text, else the change in percent. */
internal fun changeLabel(quote: QuoteProjection?) = quote?.changeText ?: quote?.changePercent?.let { "%+.2f%%".format(it) }

/** Rise and fall colors: green up and red down, the other way round when the page reverses them. */
internal fun changeColor(change: Double?, colors: ShellColors): Color {
    // Fixed tones that do not follow the theme colours.
    val up = Color(0xFF26A69A)
    val down = Color(0xFFEF5350)
    return when {
        // A null or zero change gets the neutral colour. Otherwise the rise test is flipped by
        // `reversed`: a change of 1.5 is green normally and red when the palette is reversed.
        change == null || change == 0.0 -> colors.secondary
        (change > 0) != ChangePalette.reversed -> up
        else -> down
    }
}

/** The value a quick sort orders by: last price, change or one of the quote's metrics. */
private fun quoteValue(quote: QuoteProjection?, field: String): Double? = when (field) {
    "last" -> quote?.last
    "changePercent" -> quote?.changePercent
    else -> quote?.metrics?.firstOrNull { it.id == field }?.value
}

/**
 * A pill-shaped chip for the list and colour bar, tinted when selected.
 */
@Composable
private fun Chip(title: String, selected: Boolean, dot: Color? = null, onClick: () -> Unit) {
    val colors = LocalShellColors.current
    Row(
        Modifier.clip(CircleShape).background(if (selected) colors.primary.copy(alpha = 0.12f) else colors.secondaryBackground)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only colour-filter chips pass a dot; list chips show just their title.
        dot?.let { Box(Modifier.padding(end = 6.dp).size(8.dp).background(it, CircleShape)) }
        Text(title, color = if (selected) colors.primary else colors.secondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The placeholder for a missing list or an empty list, with one text button that runs the caller's
 * action.
 */
@Composable
private fun Empty(text: String, action: String, onClick: () -> Unit) {
    val colors = LocalShellColors.current
    // The 80 dp top padding places the message below the header rows, not centred on the screen.
    Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = colors.secondary, fontSize = 15.sp)
        TextButton(onClick = onClick) { Text(action, color = colors.accent, fontSize = 15.sp) }
    }
}
