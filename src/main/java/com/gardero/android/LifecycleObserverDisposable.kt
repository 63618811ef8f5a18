/*
 * When returned from a DisposableEffect, it removes the observer from the lifecycle once the
 * effect leaves composition or restarts.
 */
package com.gardero.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult { override fun dispose() { lifecycle.removeObserver(observer) } }
