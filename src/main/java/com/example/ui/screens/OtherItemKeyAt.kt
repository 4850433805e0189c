package com.example.ui.screens

/**
 * Turns an index into a key by applying itemKey to list[index].
 */
private class OtherItemKeyAt(
    private val itemKey: (Any?) -> Any,
    private val list: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = itemKey(list[index])
}
