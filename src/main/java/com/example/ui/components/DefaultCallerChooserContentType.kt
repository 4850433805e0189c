/*
 * Adapts a per-app content type, possibly null, into an index lookup over items.
 */
package com.example.ui.components

class DefaultCallerChooserContentType(
    private val contentType: (DefaultCallerApp) -> Any?,
    private val items: List<DefaultCallerApp>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
