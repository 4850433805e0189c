package com.example.ui.components

/** The shaping computed by [HologramFigureLayout.identityBelowPlan]. [bandScrolls] is set when
 *  the face kept its minimum share and the band did not get the room it asked for. */
data class HologramIdentityBelowPlan(
    val faceSideDp: Float,
    val bandHeightDp: Float,
    val gapDp: Float,
    val nameSizeSp: Float,
    val numberSizeSp: Float,
    val bandScrolls: Boolean = false,
)
