package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * The hoisted press state of a pressable component.
 *
 * @property pressed Whether a press is held.
 * @property pressScale The whole-component press scale.
 * @property energy The scale of the accent lights.
 * @property shockwave The animated shockwave started by a press.
 */
class TronPressState(
    val pressed: Boolean,
    val pressScale: Float,
    val energy: Float,
    val shockwave: Animatable<Float, AnimationVector1D>,
)
