/*
 * Holds named pane layouts as JSON split trees and converts one into fractional frames inside a
 * unit square. `frames` looks up a layout's encoding and parses it either as a `JSONArray` or as a
 * bare integer. It then has `place` walk the tree recursively, handing each child an equal slice
 * of its parent's rectangle. Any malformed node discards the whole result. `groups` lists the same
 * layout keys, bucketed by how many pane indexes each tree uses.
 */
package com.gardero.android

import org.json.JSONArray

object ChartLayoutCatalog {
    /**
     * Each tree is a pane index or an array of a tag followed by children; any tag other than "h"
     * stacks the children vertically.
     */
    val trees: Map<String, String> = mapOf(
        "s" to "0", "2h" to "[\"h\",0,1]", "2v" to "[\"v\",0,1]", "3h" to "[\"h\",0,1,2]",
        "3v" to "[\"v\",0,1,2]", "3s" to "[\"h\",0,[\"v\",1,2]]", "3r" to "[\"h\",[\"v\",0,1],2]", "2-1" to "[\"v\",[\"h\",0,2],1]",
        "1-2" to "[\"v\",0,[\"h\",1,2]]", "4" to "[\"v\",[\"h\",0,2],[\"h\",1,3]]", "4v" to "[\"v\",0,1,2,3]", "4h" to "[\"h\",0,1,2,3]",
        "4s" to "[\"h\",0,[\"v\",1,2,3]]", "4s-l" to "[\"h\",[\"v\",1,2,3],0]", "1-3" to "[\"v\",0,[\"h\",1,2,3]]", "3-1" to "[\"v\",[\"h\",0,1,2],3]",
        "2-2-l" to "[\"h\",0,1,[\"v\",2,3]]", "2-2-r" to "[\"h\",[\"v\",0,1],2,3]", "2-2" to "[\"v\",[\"h\",0,1],[\"h\",2,3]]", "1-4" to "[\"v\",0,[\"h\",1,2,3,4]]",
        "5h" to "[\"h\",0,1,2,3,4]", "5v" to "[\"v\",0,1,2,3,4]", "5s" to "[\"h\",0,[\"v\",1,2,3,4]]", "5s-l" to "[\"h\",[\"v\",1,2,3,4],0]",
        "2-3" to "[\"v\",[\"h\",0,1],[\"h\",2,3,4]]", "3-2" to "[\"v\",[\"h\",0,1,2],[\"h\",3,4]]", "4-1" to "[\"v\",[\"h\",0,1,2,3],4]", "2-3-l" to "[\"h\",0,1,[\"v\",2,3,4]]",
        "2-3-r" to "[\"h\",[\"v\",0,1,2],3,4]", "6" to "[\"v\",[\"h\",0,2,4],[\"h\",1,3,5]]", "6h" to "[\"h\",0,1,2,3,4,5]", "6v" to "[\"v\",0,1,2,3,4,5]",
        "6c" to "[\"v\",[\"h\",0,1],[\"h\",2,3],[\"h\",4,5]]", "2-4" to "[\"v\",[\"h\",0,1],[\"h\",2,3,4,5]]", "4-2" to "[\"v\",[\"h\",0,1,2,3],[\"h\",4,5]]", "4-3" to "[\"v\",[\"h\",0,1,2,3],[\"h\",4,5,6]]",
        "7h" to "[\"h\",0,1,2,3,4,5,6]", "7s" to "[\"h\",0,[\"v\",1,2,3,4,5,6]]", "8" to "[\"v\",[\"h\",0,2,4,6],[\"h\",1,3,5,7]]", "8c" to "[\"v\",[\"h\",0,1],[\"h\",2,3],[\"h\",4,5],[\"h\",6,7]]",
        "8h" to "[\"h\",0,1,2,3,4,5,6,7]", "8v" to "[\"v\",0,1,2,3,4,5,6,7]",
    )

    /**
     * Each group's number equals the count of distinct indexes in its layouts' trees; "4-3", for
     * example, uses indexes 0 to 6 and is listed under 7.
     */
    val groups: List<Pair<Int, List<String>>> = listOf(
        1 to listOf("s"),
        2 to listOf("2h", "2v"),
        3 to listOf("3h", "3v", "3s", "3r", "2-1", "1-2"),
        4 to listOf("4", "4h", "4v", "4s", "4s-l", "1-3", "3-1", "2-2-l", "2-2-r", "2-2"),
        5 to listOf("5h", "5v", "5s", "5s-l", "1-4", "4-1", "2-3", "3-2", "2-3-l", "2-3-r"),
        6 to listOf("6", "6h", "6v", "6c", "2-4", "4-2"),
        7 to listOf("7h", "7s", "4-3"),
        8 to listOf("8", "8h", "8v", "8c"),
    )

    /**
     * Frames are keyed by pane index; a repeated index in a tree would overwrite the earlier
     * frame.
     */
    fun frames(layout: String): Map<Int, UnitRect> {
        val encoded = trees[layout] ?: return emptyMap()
        // A single-pane encoding such as "0" becomes the integer leaf, which receives the full
        // unit square.
        val tree: Any = if (encoded.startsWith("[")) JSONArray(encoded) else (encoded.toIntOrNull() ?: return emptyMap())
        val output = mutableMapOf<Int, UnitRect>()
        // The result is all or nothing: a partly filled map is dropped in favour of an empty one.
        return if (place(output, tree, UnitRect(0.0, 0.0, 1.0, 1.0))) output else emptyMap()
    }

    // Splits rect evenly among the branch's children, side by side for "h" and stacked otherwise.
    private fun place(output: MutableMap<Int, UnitRect>, node: Any, rect: UnitRect): Boolean {
        if (node is Int) {
            output[node] = rect
            return true
        }
        val branch = node as? JSONArray ?: return false
        // The tag plus at least one child is required, which also keeps `count` from being zero in
        // the division below.
        if (branch.length() < 2) return false
        val horizontal = branch.optString(0) == "h"
        val count = branch.length() - 1
        val size = 1.0 / count
        for (index in 0 until count) {
            // For "3s", the root "h" gives pane 0 x=0 and width 0.5. The nested "v" at x=0.5 then
            // gives pane 1 y=0 and pane 2 y=0.5, each with height 0.5.
            val child = if (horizontal) UnitRect(rect.x + rect.width * size * index, rect.y, rect.width * size, rect.height)
            else UnitRect(rect.x, rect.y + rect.height * size * index, rect.width, rect.height * size)
            // Children start at array position 1 because position 0 holds the tag.
            if (!place(output, branch.get(index + 1), child)) return false
        }
        return true
    }
}

/** A frame in the unit square: position and size as fractions of the whole chart area. */
data class UnitRect(val x: Double, val y: Double, val width: Double, val height: Double)
