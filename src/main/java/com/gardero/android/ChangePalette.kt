/*
 * Holds one app-wide Compose state flag, and each write recomposes its readers.
 */
package com.gardero.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ChangePalette {
  var reversed by mutableStateOf(false)
}
