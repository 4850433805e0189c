/*
 * Turns an item key function into a key lookup by index.
 */
package com.example.ui.screens

internal fun ContactsScreenItemKey(
    key: (Any?) -> Any?,
    items: List<Any>,
): (Int) -> Any? = { index -> key(items[index]) }
