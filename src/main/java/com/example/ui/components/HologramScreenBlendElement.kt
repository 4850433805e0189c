/*
 * Supplies HologramScreenBlendNode to a modifier chain: create builds a node with the blend mode,
 * and update pushes a changed mode into the existing node.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.node.ModifierNodeElement

/**
 * Modifier element whose node draws its content into an offscreen layer that is
 * composited back with the given [screenBlend] blend mode.
 */
internal class HologramScreenBlendElement(
    private val screenBlend: BlendMode = BlendMode.Screen
) : ModifierNodeElement<HologramScreenBlendNode>() {
    override fun create() = HologramScreenBlendNode(screenBlend)

    override fun update(node: HologramScreenBlendNode) {
        node.screenBlend = screenBlend
    }

    /**
     * Equality on the blend mode alone decides whether Compose keeps the node as it is or calls
     * update.
     */
    override fun equals(other: Any?): Boolean =
        other is HologramScreenBlendElement && screenBlend == other.screenBlend

    override fun hashCode(): Int = screenBlend.hashCode()
}
