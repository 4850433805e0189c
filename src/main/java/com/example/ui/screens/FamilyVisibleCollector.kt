package com.example.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that forwards each emitted Boolean to the state's family-visible-in-header
 * setter.
 */
internal class FamilyVisibleCollector(
    private val state: EncryptedSettingsState
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        state.familyVisibleInHeader = value
    }
}
