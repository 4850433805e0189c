/*
 * A no-argument handler that passes only the contact's phone, without the name, to onDirectCall.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

internal class DirectCallAction(
    private val onDirectCall: (String) -> Unit,
    private val contact: BusinessContactEntity
) : Function0<Unit> {
    override fun invoke() {
        onDirectCall(contact.phone)
    }
}
