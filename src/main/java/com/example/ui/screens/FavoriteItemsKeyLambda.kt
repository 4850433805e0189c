/*
 * Turns an index into the key of items[index] via the supplied function; an index outside the list
 * throws.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class FavoriteItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1< Int, Any?> {


    override
operator fun invoke(index: Int): Any? = key(items[index])
}
