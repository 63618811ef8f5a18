package com.gardero.android

/** The app's two pages. */
internal enum class Page { WATCHLIST, MENU }
