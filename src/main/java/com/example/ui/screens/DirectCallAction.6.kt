/*
 * Binds a call-log row to the direct-call callback, passing only its raw customer phone.
 */
package com.example.ui.screens

import com.example.data.model.StaffCallLogEntity

private class DirectCallAction(
    private val onDirectCall: (String) -> Unit,
    private val log: StaffCallLogEntity
) : () -> Unit {
    override fun invoke() {
        onDirectCall(log.customerPhone)
    }
}
