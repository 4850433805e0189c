/*
 * Maps a list index to a key by applying key to the item there; an index outside the list throws.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

class ImportContactsItemKey(
    private val key: (CallerEntity?) -> Any,
    private val items: List<CallerEntity?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
