/*
 * Returns a no-argument callback that calls handleTogglePin with the bound contact each time it
 * runs.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

private fun TogglePinContactAction(
    handleTogglePin: (CallerEntity) -> Unit,
    contact: CallerEntity,
): () -> Unit {
    return { handleTogglePin(contact) }
}
