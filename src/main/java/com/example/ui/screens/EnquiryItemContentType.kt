/*
 * Index-based adapter over an item content-type function that looks up items[index], which must be
 * in range.
 */
package com.example.ui.screens

internal class EnquiryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
