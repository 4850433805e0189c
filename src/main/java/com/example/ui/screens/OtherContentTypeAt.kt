package com.example.ui.screens

/**
 * Turns an index into a content type via keyType on list[index].
 */
private class OtherContentTypeAt(
    private val keyType: (Any?) -> Any?,
    private val list: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = keyType(list[index])
}
