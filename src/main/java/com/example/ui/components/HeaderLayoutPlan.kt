/*
 * Bundles a header's name treatment, control placement and minimum name width.
 */
package com.example.ui.components

import androidx.compose.ui.unit.Dp

data class HeaderLayoutPlan internal constructor(
    val treatment: HeaderNameTreatment,
    val controlsAtRightEdge: Boolean,
    val nameMinimumRoom: Dp
)
