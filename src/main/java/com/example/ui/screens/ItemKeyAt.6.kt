/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.example.ui.screens

private class ItemKeyAt(
    private val key: (DriveNumberFolder?) -> Any,
    private val items: List<DriveNumberFolder?>
) : (Int) -> Any {
    /**
     * An index outside items throws, as List access does.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
