package com.gardero.android

// 行情指标：id 标识，text 展示文本，value 可选数值。
data class QuoteMetric(val id: String, val text: String, val value: Double?)
