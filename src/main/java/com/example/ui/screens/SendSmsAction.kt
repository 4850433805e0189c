/*
 * A no-argument handler that forwards the contact's phone and name, in that order, to onSendSms.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

internal class SendSmsAction(
    private val onSendSms: (String, String) -> Unit,
    private val contact: BusinessContactEntity
) : Function0<Unit> {
    override fun invoke() {
        onSendSms(contact.phone, contact.name)
    }
}
