/*
 * Adapts a per-item content-type function into one indexed by position in items.
 */
package com.example.ui.screens

class OfflineTagItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
