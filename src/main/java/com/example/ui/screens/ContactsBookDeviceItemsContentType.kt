/*
 * Turns a list index into that item's content type through the supplied function.
 */
package com.example.ui.screens

internal class ContactsBookDeviceItemsContentType(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		val item = items[index]
		return contentType(item)
	}
}
