/*
 * Maps an index to its item's content type by applying contentType to items[index].
 */
package com.example.ui.screens

private class PipelineItemsContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(
        index: Int
    ): Any? = contentType(items[index])
}
