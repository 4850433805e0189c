/*
 * Returns null as the content type for every index.
 */
package com.example.ui.components

// Items carry no content type.
private class VenomVoicePickerContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here.
        items[index]
        return null
    }
}
