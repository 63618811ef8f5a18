/*
 * Decodes drawing-tool icons from PNG files under drawing-icons in the app assets and keeps each
 * result in a HashMap by name.
 */
package com.gardero.android

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Loads drawing-tool icons from the assets, caching each by name.
 */
internal object DrawingGlyphs {
    private val cache = HashMap<String, ImageBitmap?>()

    fun load(context: Context, name: String): ImageBitmap? =
        cache.getOrPut(name) {
            try {
                context.assets.open("drawing-icons/$name.png").use {
                    BitmapFactory.decodeStream(it)?.asImageBitmap()
                }
            } catch (error: Exception) {
                null
            }
        }
}
