/*
 * Turns a room's size in dp into card plans: plan centres a square figure vertically with a band
 * along the bottom, sized by bandHeightDp, and identityBelowPlan fits a face above a band whose
 * height the caller supplies. Inputs are clamped to zero or more first, so negative sizes give
 * empty plans.
 */
package com.example.ui.components

object HologramFigureLayout {
    /**
     * Lower bound for the band height in [bandHeightDp], capped by the room itself.
     * [identityBelowPlan] does not use it.
     */
    const val MIN_BAND_DP = 56f

    /** Default share of the room's height given to the band. */
    const val BAND_SHARE = 0.32f

    /** Band height for a room: its share of the height, at least [MIN_BAND_DP] (or the whole
     *  room if that is smaller), never more than the room. */
    fun bandHeightDp(roomHeightDp: Float, bandShare: Float = BAND_SHARE): Float {
        val room = roomHeightDp.coerceAtLeast(0f)
        // The lower bound is the smaller of MIN_BAND_DP and the room, so the range never inverts.
        // A 100 dp room gives 32 dp, raised to 56. A 40 dp room gives 12.8, raised to the whole 40
        // dp.
        return (room * bandShare.coerceIn(0f, 1f)).coerceIn(minOf(MIN_BAND_DP, room), room)
    }

    fun plan(
        roomWidthDp: Float,
        roomHeightDp: Float,
        bandShare: Float = BAND_SHARE,
    ): HologramFigurePlan {
        val width = roomWidthDp.coerceAtLeast(0f)
        val height = roomHeightDp.coerceAtLeast(0f)
        val side = minOf(width, height)
        val band = bandHeightDp(roomHeightDp, bandShare)
        // Example: a 200 by 300 dp room gives a 200 dp square from 50 to 250 dp and a 96 dp band
        // from 204 dp, so the band runs over the figure.
        return HologramFigurePlan(
            sideDp = side,
            bandHeightDp = band,
            bandTopDp = height - band,
            figureTopDp = (height - side) / 2f,
            figureBottomDp = (height + side) / 2f,
        )
    }

    // ----- identity layout: the band beneath the face holding the name and the number -----

    const val IDENTITY_FACE_SHARE = 0.6f

    const val IDENTITY_BAND_SHARE = 0.4f

    /** Space between the face and the band below it. */
    const val IDENTITY_GAP_DP = 4f

    /** Share of the room's height the face keeps when the band leaves it too little room. */
    const val IDENTITY_FACE_GIVE_WAY_SHARE = 0.25f

    const val IDENTITY_NAME_MIN_SP = 15f

    /** Sizes the face above a band of the given height. The face takes the room the band and
     *  the gap leave; if that is less than its give-way share, it keeps that share and the band
     *  is marked as scrolling. */
    fun identityBelowPlan(
        roomWidthDp: Float,
        roomHeightDp: Float,
        bandHeightDp: Float,
        nameSizeSp: Float,
        numberSizeSp: Float,
    ): HologramIdentityBelowPlan {
        val width = roomWidthDp.coerceAtLeast(0f)
        val height = roomHeightDp.coerceAtLeast(0f)
        val band = bandHeightDp.coerceAtLeast(0f)
        // The face's floor is a quarter of the height, but never wider than the room.
        val share = minOf(width, height * IDENTITY_FACE_GIVE_WAY_SHARE)
        // Height left for the face once the band and the gap are taken off.
        val whatItLeavesTheFace = (height - band - IDENTITY_GAP_DP).coerceAtLeast(0f)
        val needsTheBand = whatItLeavesTheFace < share
        // Example: 200 by 300 dp with a 250 dp band leaves 46 dp, under the 75 dp floor, so the
        // face gets 75 dp and the band scrolls.
        val faceSide = if (needsTheBand) share else minOf(width, whatItLeavesTheFace)
        return HologramIdentityBelowPlan(
            faceSideDp = faceSide.coerceIn(0f, minOf(width, height)),
            bandHeightDp = band,
            gapDp = IDENTITY_GAP_DP,
            nameSizeSp = nameSizeSp,
            numberSizeSp = numberSizeSp,
            bandScrolls = needsTheBand,
        )
    }
}
