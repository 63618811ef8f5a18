/*
 * Two choices, SYMBOL or RESOLUTION; no behavior is attached here.
 */
package com.gardero.android

enum class ScrubKind { SYMBOL, RESOLUTION }
