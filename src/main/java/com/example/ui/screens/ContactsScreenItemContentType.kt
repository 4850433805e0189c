/*
 * Turns an item content-type function into a lookup by index.
 */
package com.example.ui.screens

internal fun ContactsScreenItemContentType(
    contentType: (Any?) -> Any?,
    items: List<Any>,
): (Int) -> Any? = { index -> contentType(items[index]) }
