/*
 * Wraps an unblock callback as a no-argument function that passes along the blocked caller's
 * phone.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

private class UnblockClickAction(
    private val onUnblockClick: (String) -> Unit,
    private val blocked: CallerEntity
) : () -> Unit {
    override fun invoke() {
        onUnblockClick(blocked.phone)
    }
}
