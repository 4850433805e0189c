/*
 * Turns an index into the content type of items[index] via the supplied function; an index outside
 * the list throws.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class FavoriteItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1< Int, Any?> {


    override
operator fun invoke(index: Int): Any? = contentType(items[index])
}
