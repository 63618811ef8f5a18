package com.gardero.android

/** The input fields of the sign-in flow. */
private enum class Field { PHONE, CODE, PASSWORD, NAME }
