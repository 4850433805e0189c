/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.example.ui.screens

class ProfileGalleryKeyLambda(
    private val key:   (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
