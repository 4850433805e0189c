/*
 * Computes the dp geometry of two floating buttons stacked in the bottom end corner of the page,
 * and how much room the contacts list must leave for them. Most results hinge on one width test.
 * columnOverlapsContent compares the control column's left edge with the right edge of the
 * centered content column, and laneWidthDp, cardRowWidthDp and listEndClearanceDp each branch on
 * that answer. boxes places the buttons from the page size alone. FullScreenPage repeats the row
 * calculations with no lane.
 */
package com.example.ui.screens

import kotlin.math.max

/**
 * Geometry of the microphone and add-contact controls that float over the contacts content.
 *
 * On narrow pages the controls overlay the content window. On wide pages the content column is
 * centered and narrower than the page, so the controls land in a lane *beside* the content column
 * instead.
 */
object ContactsOverlayLayout {

    /** Minimum touch target size. */
    const val MIN_TOUCH_TARGET_DP = 48f

    /** Sizes of the square microphone and add-contact buttons. */
    const val MIC_SIZE_DP = 48f
    /**
     * The column constants below are built from these sizes in declaration order. With the values
     * here, the column is 48 wide and 14 + 48 + 10 + 48 = 120 tall, and the list clearance is 134.
     */
    const val ADD_CONTACT_SIZE_DP = 48f

    /** Vertical gap between the microphone button and the add-contact button. */
    const val STACK_GAP_DP = 10f

    /** Distance from the page edge to each button. */
    const val EDGE_MARGIN_DP = 14f

    /** Gap between the control column and the card row beside it. */
    const val LANE_GAP_DP = 4f

    /** Height of the two stacked controls, their gap and the bottom edge margin. */
    val COLUMN_HEIGHT_DP = EDGE_MARGIN_DP + MIC_SIZE_DP + STACK_GAP_DP + ADD_CONTACT_SIZE_DP

    /** Width of the control column: the wider of the two buttons. */
    val COLUMN_WIDTH_DP = max(MIC_SIZE_DP, ADD_CONTACT_SIZE_DP)

    /** End clearance used once the list overlaps the control column. */
    val LIST_CLEARANCE_DP = COLUMN_HEIGHT_DP + EDGE_MARGIN_DP

    /** Breathing room after the final row when the overlay does not need end clearance. */
    const val SCROLL_END_BREATH_DP = MIC_SIZE_DP / 4f

    /** Widest content column; wider pages center it. */
    const val CONTENT_COLUMN_MAX_WIDTH_DP = 840f

    /** Manager chips pack this many per row. */
    const val ACTION_CHIP_COLUMNS = 3

    /**
     * Packs [chipCount] chips into the fewest rows of at most [columns], spreading them as evenly
     * as possible.
     *
     * Four chips are two rows of two, not `3 + 1`; six and seven are two and three rows. Row sizes
     * differ by at most one, larger rows first.
     */
    fun balancedChipRows(chipCount: Int, columns: Int): List<List<Int>> {
        // Zero or negative counts yield no rows, and a columns value below one is treated as one,
        // giving one chip per row.
        if (chipCount <= 0) return emptyList()
        val perRowMax = columns.coerceAtLeast(1)
        // Ceiling division gives the fewest rows, and the remainder then goes one each to the
        // first rows. For 7 chips in 3 columns, that is 3 rows with base 2 and extra 1, so the
        // sizes are 3, 2, 2.
        val rowCount = (chipCount + perRowMax - 1) / perRowMax
        val base = chipCount / rowCount
        val extra = chipCount % rowCount
        var next = 0
        return List(rowCount) { rowIndex ->
            val size = base + if (rowIndex < extra) 1 else 0
            // The builders run in index order, so next hands out consecutive chip indices across
            // rows: 0..2, 3..4 and 5..6 in the example above.
            List(size) { slot -> next++ }
        }
    }

    /** Whether the page is tall enough for the control column. */
    fun micHasRoom(pageHeightDp: Float): Boolean = pageHeightDp >= COLUMN_HEIGHT_DP

    /**
     * Does the content window overlap the overlay column?
     *
     * The content column is centered and at most [CONTENT_COLUMN_MAX_WIDTH_DP] wide; this is false
     * when the control column lies fully beyond its right edge. Non-positive widths count as
     * overlapping.
     */
    fun columnOverlapsContent(pageWidthDp: Float): Boolean {
        // Below the maximum width the content fills the page, so contentRight equals the page
        // width and the column always overlaps. With these constants, only pages of at least 964
        // dp do not overlap.
        if (pageWidthDp <= 0f) return true
        val contentWidth = if (pageWidthDp < CONTENT_COLUMN_MAX_WIDTH_DP) pageWidthDp else CONTENT_COLUMN_MAX_WIDTH_DP
        val contentRight = (contentWidth + pageWidthDp) / 2f
        val edge = pageWidthDp - EDGE_MARGIN_DP
        // At 1000 dp the content is 840 wide and ends at 920, while the column starts at 1000 - 14
        // - 48 = 938, so there is no overlap. At 900 dp the column starts at 838 against an edge
        // at 870, so it overlaps.
        val column = edge - COLUMN_WIDTH_DP
        return column < contentRight
    }

    /** The page coordinate of the left edge of the control column. */
    fun columnGroundLeftDp(pageWidthDp: Float): Float = pageWidthDp - EDGE_MARGIN_DP - COLUMN_WIDTH_DP

    /**
     * Width the card row gives up to the control column after the list and card padding; zero when
     * the column does not overlap the content.
     */
    fun laneWidthDp(
        pageWidthDp: Float,
        listPaddingDp: Float,
        cardPaddingDp: Float,
    ): Float {
        if (!columnOverlapsContent(pageWidthDp)) return 0f
        // The lane spans the column, its edge margin and the lane gap, less the padding already
        // inset on that side. With 16 dp list padding and 12 dp card padding, that is 66 - 28 = 38
        // dp, leaving a 400 dp page a card row of 400 - 32 - 24 - 38 = 306.
        val extra = COLUMN_WIDTH_DP + EDGE_MARGIN_DP + LANE_GAP_DP - listPaddingDp - cardPaddingDp
        return extra.coerceAtLeast(0f)
    }

    /** Width left for a card row after list padding, card padding and the lane. */
    fun cardRowWidthDp(
        pageWidthDp: Float,
        listPaddingDp: Float,
        cardPaddingDp: Float,
    ): Float = (pageWidthDp - listPaddingDp * 2f - cardPaddingDp * 2f - laneWidthDp(pageWidthDp, listPaddingDp, cardPaddingDp)).coerceAtLeast(0f)

    /**
     * Clearance after the final list row: the control column's clearance when it overlaps the
     * content, otherwise only scroll breathing room.
     */
    fun listEndClearanceDp(pageWidthDp: Float): Float = if (columnOverlapsContent(pageWidthDp)) LIST_CLEARANCE_DP else SCROLL_END_BREATH_DP

    /**
     * Rectangles of the microphone and add-contact buttons, stacked in the bottom end corner of the
     * page. `hasRequiredHeight` is false when the microphone would reach above the page top.
     */
    fun boxes(
        pageWidthDp: Float,
        pageHeightDp: Float,
        addContactSizeDp: Float = ADD_CONTACT_SIZE_DP,
    ): ContactsOverlayBoxes {
        // The buttons stack upward from the bottom margin and share the same right edge. For a 400
        // by 800 page, the add button spans 738 to 786 and the microphone spans 680 to 728, both
        // ending at 386.
        val edge = pageWidthDp - EDGE_MARGIN_DP
        val bottom = pageHeightDp - EDGE_MARGIN_DP
        val addTop = bottom - addContactSizeDp
        val micBottom = addTop - STACK_GAP_DP
        val micTop = micBottom - MIC_SIZE_DP
        // With the default add size, hasRequiredHeight agrees with micHasRoom and is true from a
        // 120 dp page height. A larger addContactSizeDp raises that threshold.
        return ContactsOverlayBoxes(
            mic =
                ContactsOverlayRect(
                    edge - MIC_SIZE_DP,
                    micTop,
                    edge,
                    micBottom,
                ),
            addContact =
                ContactsOverlayRect(
                    edge - addContactSizeDp,
                    addTop,
                    edge,
                    bottom,
                ),
            micHasRoom = micTop >= 0f,
        )
    }

    /** Geometry for full-screen pages, which reserve no lane for the controls. */
    object FullScreenPage {
        /** Minimum height of an action row. */
        const val ACTION_ROW_HEIGHT_DP = 56f

        /** Touch target of an action control. */
        const val ACTION_TOUCH_TARGET_DP = 48f

        /** Breathing room after the final row. */
        const val SCROLL_END_BREATH_DP = 12f

        /** Width left for a card row after list and card padding. */
        fun cardRowWidthDp(
            pageWidthDp: Float,
            listPaddingDp: Float,
            cardPaddingDp: Float,
        ): Float = (pageWidthDp - listPaddingDp * 2f - cardPaddingDp * 2f).coerceAtLeast(0f)

        /** Packs actions into balanced rows, as [balancedChipRows] does. */
        fun balancedActionRows(
            actionCount: Int,
            columns: Int = ACTION_CHIP_COLUMNS,
        ): List<List<Int>> = balancedChipRows(actionCount, columns)

        /**
         * This value stays the same for every page width, unlike the outer listEndClearanceDp. It
         * reads this object's own SCROLL_END_BREATH_DP, which shadows the outer constant of the
         * same name.
         */
        fun listEndClearanceDp(): Float = SCROLL_END_BREATH_DP
    }
}
