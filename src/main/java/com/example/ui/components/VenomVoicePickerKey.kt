/*
 * Turns a key function of index and item into a function of index alone.
 */
package com.example.ui.components

// Maps a list index to the key computed for the item at that index.
private class VenomVoicePickerKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
