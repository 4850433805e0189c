/*
 * Holds what HologramFigureLayout.plan returns, in dp measured from the room's top, with two
 * checks derived from it.
 */
package com.example.ui.components

/** Where the figure and its band go for a card of a given room. */
data class HologramFigurePlan(
    /** Square side of the figure — the largest square that fits the room. */
    val sideDp: Float,
    val bandHeightDp: Float,
    val bandTopDp: Float,
    /** The square is vertically centred in the room. */
    val figureTopDp: Float,
    val figureBottomDp: Float,
) {
    /**
     * True when the band's top lies above the square's bottom, so the two overlap.
     */
    val bandIsWrittenOverTheFigure: Boolean
        get() = bandTopDp < figureBottomDp

    val figureKeepsItsRoom: Boolean
        get() = sideDp > 0f
}
