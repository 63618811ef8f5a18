package com.gardero.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Observable prices for the preview.
// Null entries stand for missing points, so positions stay aligned.
class PreviewStore { var prices by mutableStateOf(listOf<Double?>()) }
