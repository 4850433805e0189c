/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.example.ui.screens

internal object ContactsBookContactItemsNoContentType : (Any?) -> Nothing? {
	override fun invoke(obj: Any?): Nothing? = null
}
