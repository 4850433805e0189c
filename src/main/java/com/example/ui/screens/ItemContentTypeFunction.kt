/*
 * Turns an index into a content type by applying contentType to items[index], and passes null
 * results through.
 */
package com.example.ui.screens

private class ItemContentTypeFunction<ContentKey>(
    private val contentType: (Any?) -> ContentKey?,
    private val items: Array<out Any?>,
) : Function1<Int, ContentKey?> {
    override fun invoke(index: Int): ContentKey? = contentType(items[index])
}
