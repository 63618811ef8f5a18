/*
 * Keeps one TradingSession for the activity's life: onCreate builds it and shows it through
 * MainScreen, start and stop report foreground changes, pause and resume pass through to its
 * webView, and onDestroy releases it.
 */
package com.gardero.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    private lateinit var session: TradingSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); enableEdgeToEdge(); session = TradingSession(this)
        // When the session fires onRenderGone, recreate() runs onDestroy and then onCreate again,
        // so a new session replaces this one.
        session.onRenderGone = { recreate() }; setContent { MainScreen(session) }
    }
    override fun onStart() { super.onStart(); session.changeForeground(true); PushRegistry.resume(this); AlertKeepAlive.sync(this) }
    override fun onStop() { session.changeForeground(false); super.onStop() }
    override fun onPause() { super.onPause(); session.webView.onPause() }
    override fun onResume() { super.onResume(); session.webView.onResume() }
    override fun onDestroy() { session.destroy(); super.onDestroy() }
}
