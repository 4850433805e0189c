/*
 * Maps a list index to its item's key by applying key to items[index].
 */
package com.example.ui.screens

private class DefaultItemsKeyAt(
    private val key: Function1<Any?, Any>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = key(items[index])
}
