/*
 * Gives every valid index the content type "contact", so all rows are reusable alike.
 */
package com.example.ui.screens

// Content type provider for the contact book list: every row shares one type.
class ContactBookTypeSecond(
    private val items: List<ContactBookRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup only enforces the index range; the row's value is ignored.
        items[index]
        return "contact"
    }
}
