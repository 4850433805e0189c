/*
 * Turns a per-item content-type function into index form. An index outside items throws
 * IndexOutOfBoundsException.
 */
package com.example.ui.screens

import kotlin.Pair

private class ItemContentTypeLookup(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
