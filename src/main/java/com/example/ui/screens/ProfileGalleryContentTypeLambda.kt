/*
 * Turns a per-item content-type function into an index lookup; results may be null.
 */
package com.example.ui.screens

class ProfileGalleryContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items:       List<Any>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
