/*
 * Binds one caller record to a call handler so it can be used wherever a no-argument callback is
 * expected.
 */
package com.example.ui.components

import com.example.data.model.CallerEntity

/**
 * CallAction - Action to make a call.
 */
class CallAction(
    private val onCallClick: (phoneNumber: String, displayName: String) -> Unit,
    private val caller: CallerEntity
) : () -> Unit {
    override fun invoke() {
        onCallClick(caller.phone, caller.name)
    }
}
