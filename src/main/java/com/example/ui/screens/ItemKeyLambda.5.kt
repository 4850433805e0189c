/*
 * Returns the key of the item stored at an index.
 */
package com.example.ui.screens

@PublishedApi
internal class ItemKeyLambda<T>(
    private val key: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
