/*
 * Zero-argument handler that calls the supplied pin toggle with the contact captured at
 * construction.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

class TogglePinClick(
    private val handleTogglePin: (CallerEntity) -> Unit,
    private val contact: CallerEntity
) : () -> Unit {
    override fun invoke() {
        handleTogglePin(contact)
    }
}
