/*
 * Maps a thread list index to the key of the message at that index. An index outside the list
 * throws.
 */
package com.example.ui.screens

import com.example.data.model.PersonalChatMessageEntity

internal class ThreadItemKeyLookup(
    private val key: (PersonalChatMessageEntity) -> Any,
    private val items: List<PersonalChatMessageEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
