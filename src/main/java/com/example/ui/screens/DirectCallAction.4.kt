/*
 * Turns a client into a no-argument action that gives only its phone number to the call callback.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class DirectCallAction(
    private val onDirectCall: (String) -> Unit,
    private val client: BusinessContactEntity,
) : () -> Unit {
    override fun invoke() = onDirectCall(client.phone)
}
