/*
 * Adapts a per-app key into an index lookup; the index must exist in items.
 */
package com.example.ui.components

class DefaultCallerChooserItemKey(
    private val key: (DefaultCallerApp) -> Any,
    private val items: List<DefaultCallerApp>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
