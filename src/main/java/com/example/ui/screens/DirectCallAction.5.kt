/*
 * Passes the contact's phone number to the supplied direct-call callback when invoked; the
 * callback does the dialing.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

internal class DirectCallAction(
    private val onDirectCall: (String) -> Unit,
    private val delivery: BusinessContactEntity
) : () -> Unit {
    override fun invoke() {
        onDirectCall(delivery.phone)
    }
}
