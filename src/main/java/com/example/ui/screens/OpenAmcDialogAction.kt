/*
 * Invoking stores this contact in the shared MutableState; Compose code reading that state
 * recomposes and treats the non-null contact as the AMC dialog's target.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.BusinessContactEntity

internal class OpenAmcDialogAction(
    private val delivery: BusinessContactEntity,
    private val amcDialogContactDelegate: MutableState<BusinessContactEntity?>
) : () -> Unit {
    override fun invoke() {
        amcDialogContactDelegate.value = delivery
    }
}
