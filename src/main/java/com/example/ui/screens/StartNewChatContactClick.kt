/*
 * Click handler that passes the chosen recipient's phone and then name, in that order, to
 * onContactSelected.
 */
package com.example.ui.screens

internal class StartNewChatContactClick(private val onContactSelected: (String, String) -> Unit, private val item: ChatRecipientItem) : () -> Unit {
    override fun invoke() {
        selectContact()
    }

    private fun selectContact() {
        onContactSelected(item.phone, item.name)
    }
}
