/*
 * Click handler that passes only the lead's phone number to onDirectCall, nothing else.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class LeadDirectCallAction(
    private val onDirectCall: (String) -> Unit,
    private val lead: BusinessContactEntity
) : () -> Unit {
    override fun invoke() {
        onDirectCall(lead.phone)
    }
}
