/*
 * Renders a tappable contact row and lets a session ask its loaded web page to open support. The
 * row takes its colors from LocalShellColors, so it must be composed where that local is provided.
 */
package com.gardero.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Contact(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    val colors = LocalShellColors.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = colors.secondary)
        // Weight 1 gives the text column all leftover width, which keeps the copy icon pinned at
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.primary, fontSize = 16.sp)
            Text(subtitle, color = colors.secondary, fontSize = 14.sp)
        }
        Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier.size(14.dp), tint = colors.secondary)
    }
}

/**
 * Opens the website's support tickets via the page's own global hook, after a short delay.
 */
fun TradingSession.openSupportTickets() {
    webView.postDelayed({
        // If the page defines no such hook, the && check makes this a no-op. The void and the null
        // callback discard any result.
        webView.evaluateJavascript("void (window.GardeRoSupport && window.GardeRoSupport.open())", null)
    }, 300)
}
