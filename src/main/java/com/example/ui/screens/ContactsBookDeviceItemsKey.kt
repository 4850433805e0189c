/*
 * Turns a list index into that item's key through the supplied key function.
 */
package com.example.ui.screens

internal class ContactsBookDeviceItemsKey(
	private val key: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		val item = items[index]
		return key(item)
	}
}
