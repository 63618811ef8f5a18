/*
 * Builds the full-screen symbol search sheet and the search field it uses, driving searches
 * through a `TradingSession`. `SymbolSearchSheet` keeps the query and category as local state and
 * gets filter groups, categories and results from the session. Changes reach the session as bridge
 * commands (`searchConfig`, `searchFilter`) or as debounced `session.search` calls. A single key
 * string restarts the search effect whenever any input that matters changes. `FilterMenu` renders
 * one filter group as a dropdown. `SearchField` is a reusable pill-shaped input that can focus
 * itself when it first appears.
 */
package com.gardero.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.delay
import androidx.compose.runtime.snapshotFlow

/**
 * `listID` is passed unchanged to every result row. `targetList` comes from `listID`, or
 * `defaultListId` when that is null, together with the projection's active list and lists.
 */
@Composable
internal fun SymbolSearchSheet(
    session: TradingSession,
    listID: String?,
    defaultListId: String?,
    close: () -> Unit,
    selected: (String) -> Unit
) {
    val colors = LocalShellColors.current
    var query by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    // Remembered once for the life of the sheet, so every `searchConfig` from this sheet carries
    // the same ID across recompositions. It travels in the command's `listID` slot.
    val contextID = remember { UUID.randomUUID().toString() }
    // Empty both when the category has no entry yet and when its entry has no groups. The flag
    // appended to the key in the builder below tells these two cases apart.
    val filters = session.searchFilters[category].orEmpty()
    val targetList = MobileWatchlistSelection.resolve(
        listID ?: defaultListId,
        session.projection?.activeListID,
        session.projection?.lists.orEmpty()
    )
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    // Sends `searchConfig` for the current category. It is called on first entry, on a category
    // tap, and by the search effect whenever filters for the category are missing.
    fun config() = session.send(
        bridgeCommand(
            "searchConfig",
            listID = contextID,
            searchCategory = category
        )
    )

    // Runs once when the sheet enters. If the page is not ready yet, the keyed effect below sends
    // the config later, because `pageReady` is part of its key.
    LaunchedEffect(Unit) {
        session.prepareSearch()
        if (session.pageReady) config()
    }
    // Joins every input that should restart a search. Example: revision 3, query "AA", category
    // "x", one group g with a null value, filters loaded, page ready gives
    // "3|AA|x|g:<inactive>|true|true". With no groups the result is "3|AA|x||true|true".
    val filterKey = buildString {
        append(session.searchFilterRevision).append('|')
        append(query).append('|')
        append(category).append('|')
        append(filters.joinToString("|") { group -> "${group.id}:${group.value ?: "<inactive>"}" }).append('|')
        append(session.searchFilters[category] != null).append('|')
        append(session.pageReady)
    }
    // A key change cancels the running coroutine, even during the delay. So the 250 ms wait
    // debounces typing, and only input that stays unchanged for 250 ms reaches `session.search`.
    // When the category's filters are absent, config is requested instead. Their arrival flips the
    // loaded flag in the key, which restarts this effect to search.
    LaunchedEffect(filterKey) {
        if (!session.pageReady) return@LaunchedEffect
        val ready = session.searchFilters[category] != null
        if (!ready) {
            config()
            return@LaunchedEffect
        }
        delay(250)
        session.search(query, category)
    }
    // Hides the soft keyboard as soon as the results list starts scrolling. It is keyed on the
    // controller too, so it re-collects if that instance changes.
    LaunchedEffect(listState, keyboard) {
        snapshotFlow { listState.isScrollInProgress }
            .collect { scrolling -> if (scrolling) keyboard?.hide() }
    }

    FullScreenLayer(close) {
        Column(
            Modifier.fillMaxSize().background(colors.secondaryBackground)
                .statusBarsPadding().imePadding()
        ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 17.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each edit updates `query`, which changes `filterKey` and schedules a debounced
            // search.
            SearchField(
                query,
                "代码或名称",
                Modifier.weight(1f)
            ) {
                query = it
                session.prepareSearch()
            }
            CircleButton(Icons.Filled.Close, "关闭", onClick = close)
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A tap stores the category. The resulting `filterKey` change then either searches, if
            // that category's filters are already present, or requests its config once.
            session.searchCategories.forEach { option ->
                val selectedCategory = category == option.value
                Text(
                    option.name,
                    Modifier.clip(RoundedCornerShape(12.dp))
                        .background(
                            if (selectedCategory) colors.primary.copy(alpha = 0.12f)
                            else colors.secondaryBackground
                        )
                        .clickable {
                            category = option.value
                            session.prepareSearch()
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (selectedCategory) colors.primary else colors.secondary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // The filter row appears only when the current category has at least one group.
        if (filters.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Choosing an option changes no local state; it only sends `searchFilter` with the
                // group ID and category. A new search follows only once the session's filter
                // revision or group values change `filterKey`.
                filters.forEach { group ->
                    FilterMenu(group) { value ->
                        session.prepareSearch()
                        session.send(
                            bridgeCommand(
                                "searchFilter",
                                value,
                                searchCategory = category,
                                searchFilterGroupID = group.id
                            )
                        )
                    }
                }
            }
        }
        // Rows appear in this order: a searching indicator, the results, then load-more only when
        // more results exist and no search is running. Next comes the empty state only when idle
        // with no results, and finally a bottom spacer.
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            if (session.searching) item { SearchingIndicator(colors) }
            // Rows are keyed by symbol, and `LazyColumn` rejects duplicate keys, so a symbol the
            // page lists twice is shown once.
            items(session.searchResults.distinctBy { it.symbol }, key = { it.symbol }) { match ->
                SymbolSearchResultItem(
                    match,
                    listID,
                    session,
                    selected,
                    targetList,
                    colors
                )
            }
            if (session.searchHasMore && !session.searching) item {
                // Query and category are passed as lambdas, so the button reads the current state
                // values when invoked, not values captured at composition.
                LoadMoreButton(session, colors, { query }, { category })
            }
            if (!session.searching && session.searchResults.isEmpty()) item {
                EmptySearchResult(colors, { query })
            }
            item {
                Spacer(Modifier.height(24.dp).fillMaxWidth())
            }
        }
    }
    }
}

/**
 * Shows the group's current label with a down arrow. Tapping it opens a dropdown of the group's
 * options, and the option equal to `group.value` gets the selected marker.
 */
@Composable
private fun FilterMenu(group: SearchFilterGroup, choose: (String) -> Unit) {
    val colors = LocalShellColors.current
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.clickable { open = true }.semantics {
                // Combines the group name with its current label so accessibility services
                // announce both.
                contentDescription = "${group.name}：${group.label}"
            },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(group.label, color = colors.primary, fontSize = 14.sp)
            Icon(
                Icons.Filled.KeyboardArrowDown,
                null,
                Modifier.padding(start = 3.dp).size(14.dp),
                colors.primary
            )
        }
        // Tapping an option closes the menu before passing the option's value to `choose`.
        DropdownMenu(open, onDismissRequest = { open = false }) {
            group.options.forEach { option ->
                DropdownMenuItem(
                    text = { SearchSourceLabel(option) },
                    onClick = {
                        open = false
                        choose(option.value)
                    },
                    leadingIcon = if (group.value == option.value) selectedMarker() else null
                )
            }
        }
    }
}

/**
 * A single-line field inside a rounded, tinted row. Tapping anywhere on the row focuses the field
 * and shows the keyboard. With `autofocus` it does the same shortly after first composition.
 */
@Composable
fun SearchField(
    text: String,
    prompt: String,
    modifier: Modifier,
    autofocus: Boolean = true,
    changed: (String) -> Unit
) {
    val colors = LocalShellColors.current
    val focus = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    fun edit() {
        // requestFocus throws while the field is not attached yet
        try {
            focus.requestFocus()
        } catch (e: IllegalStateException) {
        }
        // The keyboard is asked to show even when the focus request failed above.
        keyboardController?.show()
    }
    LaunchedEffect(Unit) {
        if (autofocus) {
            // The short wait gives the text field time to attach before focus is requested. If it
            // is still unattached, `edit` swallows the exception.
            delay(150)
            edit()
        }
    }
    // The row's tap handler has its own interaction source and no indication, so tapping the row
    // shows no ripple.
    Row(
        modifier.height(46.dp).clip(CircleShape).background(colors.primary.copy(alpha = 0.10f)).clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { edit() }
        ).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.Search,
            null,
            Modifier.size(21.dp),
            colors.secondary
        )
        Box(Modifier.weight(1f).padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
            // The prompt is drawn in the same Box as the field and only while the text is empty,
            // so it sits behind the cursor as a placeholder.
            if (text.isEmpty()) Text(prompt, color = colors.secondary, fontSize = 17.sp)
            // The Search IME action only hides the keyboard. Searching is driven by `changed`, not
            // by submitting.
            BasicTextField(
                value = text,
                onValueChange = changed,
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                singleLine = true,
                textStyle = TextStyle(color = colors.primary, fontSize = 17.sp),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Search
                ),
                keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
                cursorBrush = SolidColor(colors.accent)
            )
        }
        // The clear icon appears only for non-empty text. It calls `changed("")`, so the caller's
        // handler runs just as for typing; in the sheet that resets the query and restarts the
        // search.
        if (text.isNotEmpty()) {
            Icon(
                Icons.Filled.Cancel,
                "清除搜索",
                Modifier.size(20.dp).clickable {
                    changed("")
                },
                colors.secondary
            )
        }
    }
}

/** The row shown at the top of the results while a search runs. */
@Composable
private fun SearchingIndicator(colors: ShellColors) {
    Row(Modifier.fillMaxWidth().padding(20.dp), Arrangement.Center, Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), colors.secondary, 2.dp)
        Text("搜索中…", Modifier.padding(start = 10.dp), colors.secondary, fontSize = 14.sp)
    }
}

/**
 * One result: the code over its name and exchange. A tap opens the symbol through `selected`;
 * opened from a watchlist (`listID` set) it adds the symbol to `targetList` or removes it from
 * there instead. The trailing mark shows, and flips, whether `targetList` holds the symbol.
 */
@Composable
private fun SymbolSearchResultItem(
    match: SymbolMatch,
    listID: String?,
    session: TradingSession,
    selected: (String) -> Unit,
    targetList: WatchlistProjection?,
    colors: ShellColors
) {
    val listed = targetList != null && match.symbol in targetList.symbols
    fun flip() {
        if (targetList != null) session.send(if (listed) "remove" else "add", match.symbol, targetList.id)
    }
    Row(
        Modifier.fillMaxWidth().clickable { if (listID != null) flip() else selected(match.symbol) }
            .padding(horizontal = 20.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(mobileSymbolLabel(match.symbol), color = colors.primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(
                listOf(match.description, match.exchange).filter { it.isNotEmpty() }.joinToString(" · "),
                color = colors.secondary, fontSize = 13.sp, maxLines = 1
            )
        }
        if (targetList != null) {
            Icon(
                if (listed) Icons.Filled.CheckCircle else Icons.Filled.AddCircleOutline,
                if (listed) "从${targetList.title}移除 ${match.symbol}" else "加入${targetList.title} ${match.symbol}",
                Modifier.size(26.dp).clip(CircleShape).clickable { flip() },
                if (listed) colors.accent else colors.secondary
            )
        }
    }
}

/** Asks for the next page of the same query and category; the reply is appended. */
@Composable
private fun LoadMoreButton(session: TradingSession, colors: ShellColors, query: () -> String, category: () -> String) {
    Text(
        "加载更多",
        Modifier.fillMaxWidth().clickable { session.search(query(), category(), more = true) }.padding(16.dp),
        colors.accent, fontSize = 15.sp, textAlign = TextAlign.Center
    )
}

/** Shown when an idle search has no results: a prompt for an empty query, else what found nothing. */
@Composable
private fun EmptySearchResult(colors: ShellColors, query: () -> String) {
    val text = query().trim()
    Text(
        if (text.isEmpty()) "输入代码或名称搜索品种" else "没有找到与“$text”相关的品种",
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 40.dp),
        colors.secondary, fontSize = 15.sp, textAlign = TextAlign.Center
    )
}

/** A filter option's name in the dropdown. */
@Composable
private fun SearchSourceLabel(option: SearchSource) {
    Text(option.name, color = LocalShellColors.current.primary, fontSize = 15.sp)
}

/** The check before the chosen option of a filter dropdown. */
private fun selectedMarker(): @Composable () -> Unit = {
    Icon(Icons.Filled.Check, "已选", Modifier.size(18.dp), LocalShellColors.current.accent)
}
