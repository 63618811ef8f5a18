/*
 * Holds a fixed catalogue of chart drawing tools, each pairing a display title with a short tool
 * key, a name in the SDK's line-tool naming and a category label. Everything lives in the
 * companion object: an ordered category list and one list of every tool, which three lookups read.
 * Two of them find a single tool by key or by SDK name, and the third filters by title text, with
 * line breaks removed from the title and case ignored. The lists are built once and nothing
 * changes them, so every lookup sees the same order.
 */
package com.gardero.android

/**
 * One catalogue entry. The tool key and the SDK name are separate fields because neither can be
 * derived from the other. For example, "schiff_pitchfork" maps to "LineToolSchiffPitchfork2",
 * while "schiff_pitchfork_modified" maps to "LineToolSchiffPitchfork". Some titles contain a line
 * break so that they can show on two lines.
 */
data class DrawingTool(
    val title: String,
    val tool: String,
    val sdk: String,
    val category: String,
) {
    /**
     * Shared, read-only tool data and the lookups over it; there is no per-instance state.
     */
    companion object {
        /**
         * Gives the category order. Each entry's category must be one of these strings exactly,
         * because the code never checks that link and an entry with a mistyped label would match
         * no category here.
         */
        val categories = listOf("趋势工具", "江恩和斐波那契", "形态", "预测和测量", "几何形状", "注释", "视觉效果")
        /**
         * The tool key and the SDK name are each unique in this list today. The lookups return the
         * first match, so if a value were ever duplicated, the earlier entry would win and the
         * later one could never be found by that field. Entries are grouped by category in the
         * same order as the categories list.
         */
        val all = listOf(
            DrawingTool("趋势线", "trend_line", "LineToolTrendLine", "趋势工具"),
            DrawingTool("射线", "ray", "LineToolRay", "趋势工具"),
            DrawingTool("信息线", "info_line", "LineToolInfoLine", "趋势工具"),
            DrawingTool("延长线", "extended", "LineToolExtended", "趋势工具"),
            DrawingTool("趋势角度", "trend_angle", "LineToolTrendAngle", "趋势工具"),
            DrawingTool("水平线", "horizontal_line", "LineToolHorzLine", "趋势工具"),
            DrawingTool("水平射线", "horizontal_ray", "LineToolHorzRay", "趋势工具"),
            DrawingTool("垂直线", "vertical_line", "LineToolVertLine", "趋势工具"),
            DrawingTool("十字线", "cross_line", "LineToolCrossLine", "趋势工具"),
            DrawingTool("平行通道", "parallel_channel", "LineToolParallelChannel", "趋势工具"),
            DrawingTool("回归趋势", "regression_trend", "LineToolRegressionTrend", "趋势工具"),
            DrawingTool("平滑顶/底", "flat_bottom", "LineToolFlatBottom", "趋势工具"),
            DrawingTool("不相交通道", "disjoint_angle", "LineToolDisjointAngle", "趋势工具"),
            DrawingTool("分叉线", "pitchfork", "LineToolPitchfork", "趋势工具"),
            DrawingTool("希夫分叉线", "schiff_pitchfork", "LineToolSchiffPitchfork2", "趋势工具"),
            DrawingTool("调整希夫分叉线", "schiff_pitchfork_modified", "LineToolSchiffPitchfork", "趋势工具"),
            DrawingTool("内部分叉线", "inside_pitchfork", "LineToolInsidePitchfork", "趋势工具"),
            DrawingTool("斐波那契回撤", "fib_retracement", "LineToolFibRetracement", "江恩和斐波那契"),
            DrawingTool("斐波那契趋势扩展", "fib_trend_ext", "LineToolTrendBasedFibExtension", "江恩和斐波那契"),
            DrawingTool("斐波那契通道", "fib_channel", "LineToolFibChannel", "江恩和斐波那契"),
            DrawingTool("斐波那契时区", "fib_timezone", "LineToolFibTimeZone", "江恩和斐波那契"),
            DrawingTool("斐波那契速度阻力扇", "fib_speed_resist_fan", "LineToolFibSpeedResistanceFan", "江恩和斐波那契"),
            DrawingTool("斐波那契趋势时间", "fib_trend_time", "LineToolTrendBasedFibTime", "江恩和斐波那契"),
            DrawingTool("斐波那契圈", "fib_circles", "LineToolFibCircles", "江恩和斐波那契"),
            DrawingTool("斐波那契螺旋", "fib_spiral", "LineToolFibSpiral", "江恩和斐波那契"),
            DrawingTool("斐波那契速度阻力弧", "fib_speed_resist_arcs", "LineToolFibSpeedResistanceArcs", "江恩和斐波那契"),
            DrawingTool("斐波那契楔形", "fib_wedge", "LineToolFibWedge", "江恩和斐波那契"),
            DrawingTool("倾斜扇形", "pitchfan", "LineToolPitchfan", "江恩和斐波那契"),
            DrawingTool("江恩箱", "gannbox", "LineToolGannSquare", "江恩和斐波那契"),
            DrawingTool("固定江恩正方", "gannbox_fixed", "LineToolGannFixed", "江恩和斐波那契"),
            DrawingTool("江恩正方", "gannbox_square", "LineToolGannComplex", "江恩和斐波那契"),
            DrawingTool("江恩角度线", "gannbox_fan", "LineToolGannFan", "江恩和斐波那契"),
            DrawingTool("XABCD形态", "xabcd_pattern", "LineTool5PointsPattern", "形态"),
            DrawingTool("赛福形态", "cypher_pattern", "LineToolCypherPattern", "形态"),
            DrawingTool("头肩形", "head_and_shoulders", "LineToolHeadAndShoulders", "形态"),
            DrawingTool("ABCD形态", "abcd_pattern", "LineToolABCD", "形态"),
            DrawingTool("三角形态", "triangle_pattern", "LineToolTrianglePattern", "形态"),
            DrawingTool("三驱形态", "3divers_pattern", "LineToolThreeDrivers", "形态"),
            DrawingTool("艾略特脉冲波\n(1·2·3·4·5)", "elliott_impulse_wave", "LineToolElliottImpulse", "形态"),
            DrawingTool("艾略特修正浪\n(A·B·C)", "elliott_correction", "LineToolElliottCorrection", "形态"),
            DrawingTool("艾略特三角波\n(A·B·C·D·E)", "elliott_triangle_wave", "LineToolElliottTriangle", "形态"),
            DrawingTool("艾略特双重组合浪\n(W·X·Y)", "elliott_double_combo", "LineToolElliottDoubleCombo", "形态"),
            DrawingTool("艾略特三重组合浪\n(W·X·Y·X·Z)", "elliott_triple_combo", "LineToolElliottTripleCombo", "形态"),
            DrawingTool("循环线", "cyclic_lines", "LineToolCircleLines", "形态"),
            DrawingTool("时间周期", "time_cycles", "LineToolTimeCycles", "形态"),
            DrawingTool("正弦线", "sine_line", "LineToolSineLine", "形态"),
            DrawingTool("多头", "long_position", "LineToolRiskRewardLong", "预测和测量"),
            DrawingTool("空头", "short_position", "LineToolRiskRewardShort", "预测和测量"),
            DrawingTool("预测", "forecast", "LineToolPrediction", "预测和测量"),
            DrawingTool("复制K线", "bars_pattern", "LineToolBarsPattern", "预测和测量"),
            DrawingTool("模拟K线", "ghost_feed", "LineToolGhostFeed", "预测和测量"),
            DrawingTool("投影", "projection", "LineToolProjection", "预测和测量"),
            DrawingTool("Anchored VWAP", "anchored_vwap", "LineToolAnchoredVWAP", "预测和测量"),
            DrawingTool("固定范围成交量分布图", "fixed_range_volume_profile", "LineToolFixedRangeVolumeProfile", "预测和测量"),
            DrawingTool("价格范围", "price_range", "LineToolPriceRange", "预测和测量"),
            DrawingTool("日期范围", "date_range", "LineToolDateRange", "预测和测量"),
            DrawingTool("日期和价格范围", "date_and_price_range", "LineToolDateAndPriceRange", "预测和测量"),
            DrawingTool("笔刷", "brush", "LineToolBrush", "几何形状"),
            DrawingTool("荧光笔", "highlighter", "LineToolHighlighter", "几何形状"),
            DrawingTool("箭头标记", "arrow_marker", "LineToolArrowMarker", "几何形状"),
            DrawingTool("箭头", "arrow", "LineToolArrow", "几何形状"),
            DrawingTool("向上箭头", "arrow_up", "LineToolArrowMarkUp", "几何形状"),
            DrawingTool("向下箭头", "arrow_down", "LineToolArrowMarkDown", "几何形状"),
            DrawingTool("矩形", "rectangle", "LineToolRectangle", "几何形状"),
            DrawingTool("旋转矩形", "rotated_rectangle", "LineToolRotatedRectangle", "几何形状"),
            DrawingTool("路径", "path", "LineToolPath", "几何形状"),
            DrawingTool("圆", "circle", "LineToolCircle", "几何形状"),
            DrawingTool("椭圆形", "ellipse", "LineToolEllipse", "几何形状"),
            DrawingTool("折线", "polyline", "LineToolPolyline", "几何形状"),
            DrawingTool("三角形", "triangle", "LineToolTriangle", "几何形状"),
            DrawingTool("弧形", "arc", "LineToolArc", "几何形状"),
            DrawingTool("曲线", "curve", "LineToolBezierQuadro", "几何形状"),
            DrawingTool("双曲线", "double_curve", "LineToolBezierCubic", "几何形状"),
            DrawingTool("文字", "text", "LineToolText", "注释"),
            DrawingTool("注释", "text_note", "LineToolTextNote", "注释"),
            DrawingTool("价格注释", "price_note", "LineToolPriceNote", "注释"),
            DrawingTool("标记", "note", "LineToolNote", "注释"),
            DrawingTool("表格", "table", "LineToolTable", "注释"),
            DrawingTool("标注", "callout", "LineToolCallout", "注释"),
            DrawingTool("评论", "comment", "LineToolComment", "注释"),
            DrawingTool("价格标签", "price_label", "LineToolPriceLabel", "注释"),
            DrawingTool("指示牌", "signpost", "LineToolSignpost", "注释"),
            DrawingTool("旗标", "flag", "LineToolFlagMark", "注释"),
            DrawingTool("表情符号", "emoji", "LineToolEmoji", "视觉效果"),
            DrawingTool("贴纸", "sticker", "LineToolSticker", "视觉效果"),
            DrawingTool("图标", "icon", "LineToolIcon", "视觉效果"),
        )
        /**
         * Matches the key exactly and with case kept, and returns null when no entry has it. For
         * example, "gannbox_fan" yields the entry with SDK name "LineToolGannFan", while
         * "Gannbox_Fan" yields null. Title search works differently: it joins
         * "艾略特脉冲波\n(1·2·3·4·5)" into one line before matching, so the query "波(1" finds that
         * entry. Ignoring case only changes results for Latin text such as "Anchored VWAP".
         */
        fun named(tool: String) = all.firstOrNull { it.tool == tool }
        /**
         * The reverse mapping from an SDK line-tool name back to the catalogue entry. Matching is
         * exact, and an unknown name yields null, so callers must handle the null case instead of
         * assuming every SDK name has an entry.
         */
        fun withSdkName(sdk: String) = all.firstOrNull { it.sdk == sdk }
        // Titles may contain line breaks; they are ignored when matching.
        fun search(query: String) = all.filter { it.title.replace("\n", "").contains(query, ignoreCase = true) }
    }
}
