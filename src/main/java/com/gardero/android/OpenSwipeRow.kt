/*
 * One shared observable key; readers in composition recompose whenever it changes.
 */
package com.gardero.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object OpenSwipeRow { var key by mutableStateOf<Any?>(null) }
