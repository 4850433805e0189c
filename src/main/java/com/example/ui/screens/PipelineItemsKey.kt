/*
 * Turns a key function on items into one that takes an index into items.
 */
package com.example.ui.screens

private class PipelineItemsKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(
        index: Int
    ): Any = key(items[index])
}
