/*
 * A shape that reads AppShape.consoleLook on every outline request and hands the request to either
 * the angular shape or the given rounded shape.
 */
package com.example.ui.theme

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * Picks the angular console outline or the rounded one each time an outline is
 * requested, depending on [AppShape.consoleLook].
 */
internal class ConsoleShape(
    private val rounded: Shape,
    private val cut: Dp,
) : Shape {
    /**
     * Built once per instance from cut, so switching looks needs no new shape object.
     */
    private val console = TronAngularShape(cut)
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline = if (AppShape.consoleLook) {
        console.createOutline(size, layoutDirection, density)
    } else {
        rounded.createOutline(size, layoutDirection, density)
    }
}
