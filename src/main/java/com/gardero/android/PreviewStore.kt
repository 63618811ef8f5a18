package com.gardero.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Observable prices for the preview.
class PreviewStore { var prices by mutableStateOf(listOf<Double>()) }
