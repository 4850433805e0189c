/*
 * Marks this contact as the approval dialog's target by writing it into shared MutableState, which
 * recomposes the code that reads it.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.BusinessContactEntity

internal class ApproveDialogAction(
    private val delivery: BusinessContactEntity,
    private val approveDialogContactDelegate: MutableState<BusinessContactEntity?>
) : () -> Unit {
    override fun invoke() {
        approveDialogContactDelegate.value = delivery
    }
}
