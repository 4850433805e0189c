/*
 * Stores fitted styles by measurement key in one locked map, dropping the earliest-inserted
 * entries once more than sixteen are held.
 */
package com.example.ui.components

import androidx.compose.ui.text.TextStyle

/** Bounded cache of fitted styles, keyed by [FittedTextKey]; the oldest inserted entry is evicted first. */
internal object FittedTextSizes {
    private const val MAX_SIZES = 16
    /**
     * Keeps insertion order, not access order, so rewriting an existing key leaves it in its old
     * eviction slot.
     */
    private val sizes = LinkedHashMap<FittedTextKey, TextStyle>()

    fun read(key: FittedTextKey): TextStyle? = synchronized(sizes) { sizes[key] }

    fun write(key: FittedTextKey, style: TextStyle) {
        synchronized(sizes) {
            sizes[key] = style
            // Writing a seventeenth distinct key removes the first one inserted.
            while (sizes.size > MAX_SIZES) {
                val oldest = sizes.keys.firstOrNull() ?: break
                sizes.remove(oldest)
            }
        }
    }
}
