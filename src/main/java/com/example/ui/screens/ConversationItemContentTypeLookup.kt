/*
 * Maps a list index to the content type of the message at that index. An index outside the list
 * throws.
 */
package com.example.ui.screens

import com.example.data.model.PersonalChatMessageEntity

internal class ConversationItemContentTypeLookup(
    private val contentType: (PersonalChatMessageEntity) -> Any?,
    private val items: List<PersonalChatMessageEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
