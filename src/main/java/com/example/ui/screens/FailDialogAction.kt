/*
 * Marks this contact as the failure dialog's target by writing it into shared MutableState, which
 * recomposes the code that reads it.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.BusinessContactEntity

internal class FailDialogAction(
    private val delivery: BusinessContactEntity,
    private val failDialogContactDelegate: MutableState<BusinessContactEntity?>
) : () -> Unit {
    override fun invoke() {
        failDialogContactDelegate.value = delivery
    }
}
