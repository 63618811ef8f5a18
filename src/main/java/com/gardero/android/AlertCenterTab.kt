/*
 * Tabs of the alert centre, each with its display title.
 */
package com.gardero.android

enum class AlertCenterTab(val title: String) { LIST("列表"), LOG("日志") }
