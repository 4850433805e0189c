package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.example.ui.WhoCallerTab

/**
 * The light that moves along the menu row.
 *
 * `travel` drives its slide between buttons; `leaving` is the previously
 * selected tab it moves away from, or null.
 */
class NavLight(
    val travel: Animatable<Float, AnimationVector1D>,
    val leaving: WhoCallerTab?
)
