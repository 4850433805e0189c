/*
 * Zero-argument action that passes the captured normPhone and displayName to onOpenEditContact
 * when it is invoked.
 */
package com.example.ui.screens

internal class CallLogOpenEditContactAction(
	private val onOpenEditContact: (phone: String, name: String) -> Unit,
	private val normPhone: String,
	private val displayName: String,
) : () -> Unit {
	override fun invoke() {
		onOpenEditContact(normPhone, displayName)
	}
}
