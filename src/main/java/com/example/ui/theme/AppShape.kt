/*
 * Central catalogue of dp sizes, corner radii and ready-made shapes for the app. Most shapes wrap
 * a rounded shape in ConsoleShape with a fixed cut depth, so flipping consoleLook switches them
 * all to the angular outline without rebuilding them. Factory methods build such shapes for any
 * radius and keep them in a shared cache keyed by their geometry.
 */
package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap

object AppShape {
    // Size scale (dp)
    val xs: Dp = 6.dp
    val sm: Dp = 10.dp
    val md: Dp = 14.dp
    val lg: Dp = 18.dp
    val xl: Dp = 22.dp
    val xxl: Dp = 28.dp

    // Corner radii (dp)
    val CardCorner: Dp = 20.dp
    val SheetCorner: Dp = 24.dp
    val HeroCorner: Dp = 28.dp
    val ButtonCorner: Dp = 14.dp
    /**
     * 999dp is larger than any usual component, so the rounded shape's corner clamping gives fully
     * round ends.
     */
    val PillCorner: Dp = 999.dp
    val ChipCorner: Dp = 10.dp
    val ThumbnailCorner: Dp = 12.dp
    val ButtonCornerPill: Dp = 999.dp
    val ButtonCornerSquare: Dp = 12.dp
    val AvatarCorner: Dp = 999.dp
    val InnerPanelCorner: Dp = 16.dp

    /**
     * Gate for the angular console treatment of [ConsoleShape].
     */
    @Volatile var consoleLook: Boolean = false

    // Precomputed shapes
    val card: Shape = ConsoleShape(RoundedCornerShape(CardCorner), 16.dp)
    /**
     * Only the top corners are rounded; the bottom corners stay square.
     */
    val sheet: Shape = ConsoleShape(
        RoundedCornerShape(topStart = SheetCorner, topEnd = SheetCorner),
        18.dp
    )
    val hero: Shape = ConsoleShape(RoundedCornerShape(HeroCorner), 20.dp)
    val button: Shape = ConsoleShape(RoundedCornerShape(ButtonCorner), 12.dp)
    val buttonPill: Shape = ConsoleShape(RoundedCornerShape(ButtonCornerPill), 12.dp)
    val chip: Shape = ConsoleShape(RoundedCornerShape(ChipCorner), 8.dp)
    val thumbnail: Shape = ConsoleShape(RoundedCornerShape(ThumbnailCorner), 8.dp)
    val pill: Shape = ConsoleShape(RoundedCornerShape(PillCorner), 12.dp)
    val innerPanel: Shape = ConsoleShape(RoundedCornerShape(InnerPanelCorner), 12.dp)
    /** A larger card, for the dialogs' outer panels. */
    val cardLg: Shape = ConsoleShape(RoundedCornerShape(HeroCorner), 18.dp)
    /** Bottom sheets: the sheet shape under the name their callers use. */
    val bottomSheet: Shape = sheet
    /** Fully round ends, like [pill], for small toggles and badges. */
    val full: Shape = pill
    /** List items and rows inside a panel. */
    val itemSurface: Shape = innerPanel
    /** Section panels inside a screen. */
    val panel: Shape = card
    /** The small square icon well at the start of a row. */
    val rowIcon: Shape = thumbnail
    /** Grid tiles. */
    val tile: Shape = thumbnail
    /**
     * This shape is not wrapped in ConsoleShape, so avatars stay round even when consoleLook is
     * on.
     */
    val Avatar: Shape = RoundedCornerShape(AvatarCorner)

    // Cache of the factory shapes below, keyed by geometry, so repeated calls
    // reuse one instance.
    private val shapes = ConcurrentHashMap<Int, Shape>()
    /**
     * getOrPut on a concurrent map stores only the first value for a key, though build may run
     * more than once under contention.
     */
    private fun cached(key: Int, build: () -> Shape): Shape = shapes.getOrPut(key) { build() }
    private val cornerShapes = ConcurrentHashMap<List<Float>, Shape>()

    /** Rounded panel that turns into the angular console shape when [consoleLook] is on. */
    fun cut(size: Dp): Shape = cached(size.value.toInt()) {
        // For example, cut(10.dp) uses key 10 and a 7dp cut, while cut(30.dp) would give 21dp,
        // which is clamped to 16dp.
        ConsoleShape(RoundedCornerShape(size), cutFor(size))
    }

    /** Rounded panel with per-corner radii; the console cut follows the largest radius. */
    fun cutCorners(
        topStart: Dp = 0.dp,
        topEnd: Dp = 0.dp,
        bottomEnd: Dp = 0.dp,
        bottomStart: Dp = 0.dp,
    ): Shape {
        // Keys on the four radii in order, so every combination gets its own entry.
        val key = listOf(topStart.value, topEnd.value, bottomEnd.value, bottomStart.value)
        return cornerShapes.getOrPut(key) {
            ConsoleShape(
                RoundedCornerShape(topStart, topEnd, bottomEnd, bottomStart),
                cutFor(maxOf(topStart, topEnd, bottomEnd, bottomStart))
            )
        }
    }

    // Cut depth: 70% of the corner radius, clamped to 6..16dp.
    private fun cutFor(radius: Dp): Dp = (radius * 0.7f).coerceAtMost(16.dp).coerceAtLeast(6.dp)
}
