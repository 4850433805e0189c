/*
 * Maps a thread list index to the content type of its message through the given function. An index
 * outside the list throws.
 */
package com.example.ui.screens

import com.example.data.model.PersonalChatMessageEntity

internal class ThreadItemContentTypeLookup(
    private val contentType: (PersonalChatMessageEntity) -> Any?,
    private val items: List<PersonalChatMessageEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
