/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

class ImportContactsItemContentType(
    private val contentType: (CallerEntity?) -> Any?,
    private val items: List<CallerEntity?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
