package com.gardero.android

/** The app's two pages. */
private enum class Page { WATCHLIST, MENU }
