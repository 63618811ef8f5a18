/*
 * Lists the three account screens, each with a string key.
 */
package com.gardero.android

enum class AccountScreen(val key: String) { LOGIN("login"), REGISTER("register"), RESET("reset") }
