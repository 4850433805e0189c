/*
 * Pure dp arithmetic that divides the dialer's top region between the hologram figure and the
 * recents list. topRegionRoomDp gives the budget, listNeedDp gives the list's minimum, and split
 * combines the two, dropping the figure when too little room is left for it. The number helpers
 * size how the typed number wraps and how tall its band is. Nothing holds state, so the functions
 * can be called in any order.
 */
package com.example.ui.screens

import com.example.ui.components.HologramFigureLayout

/** Space split for the dialer top region (hologram figure plus list); testable pure math. */
object DialerTopRegionLayout {
    /** Minimum room for the typed number, in `dp`. */
    const val MIN_NUMBER_ROOM_DP: Float = 56f

    /** Vertical padding inside the recents panel. */
    const val LIST_PANEL_PADDING_DP: Float = 8f

    /** Space between the draft card and the recents list. */
    const val LIST_ITEM_GAP_DP: Float = 4f

    /** Minimum height of the hologram figure once the recents list takes its share. */
    const val MIN_FACE_ROOM_DP: Float = 120f

    /** Below this screen height the hologram figure is not drawn. */
    const val MIN_FACE_SCREEN_DP: Int = 640

    /** Share of the top region above the recents list. */
    const val FACE_SHARE: Float = 1.25f

    /** Share of the top region reserved for the recents list. */
    const val LIST_SHARE: Float = 1f

    /** Band height the fitted typed number occupies for a figure room. */
    fun numberRoomDp(figureRoomDp: Float): Float =
        if (figureRoomDp <= 0f) 0f
        else minOf(HologramFigureLayout.bandHeightDp(figureRoomDp), figureRoomDp)

    /** Width of one typed-number character, in `dp`. */
    const val NUMBER_CHARACTER_DP: Float = 10f

    /** Characters whose glyphs fit on one line at a display width. */
    fun numberCharactersPerLine(widthDp: Float): Int =
        (widthDp / NUMBER_CHARACTER_DP).toInt().coerceAtLeast(8)

    /** Lines the typed number wraps into at a display width. */
    fun numberLines(number: String, widthDp: Float): Int {
        // A blank number takes no lines at all.
        if (number.isBlank()) return 0
        // The width is floored to whole characters, but never below 8, even on very narrow
        // displays.
        val per = numberCharactersPerLine(widthDp)
        // This is ceiling division: 20 characters at 80dp give 8 per line, and (20 + 7) / 8 = 3
        // lines.
        return ((number.length + per - 1) / per).coerceAtLeast(1)
    }

    /**
     * Whether the hologram figure may be drawn at all; below this height the top space
     * belongs to the live card and the recents alone.
     */
    fun faceMayBeDrawn(screenHeightDp: Int): Boolean =
        screenHeightDp >= MIN_FACE_SCREEN_DP

    /** Split one top-region height into hologram figure and recents rooms, in `dp`. */
    fun split(topRoomDp: Float, listNeedDp: Float): DialerTopRegionRooms {
        // A zero or negative budget gives both rooms 0.
        if (topRoomDp <= 0f) return DialerTopRegionRooms(0f, 0f)
        // The list's share is 1 / 2.25 of the room; for example, 450dp gives 200dp.
        val listShare = topRoomDp * LIST_SHARE / (FACE_SHARE + LIST_SHARE)
        // The list grows to its need when the need is larger than its share; a 260dp need gives a
        // 260dp list.
        val list = maxOf(listShare, listNeedDp)
        // The share terms cancel, so the figure gets whatever the list leaves: 450 - 260 = 190.
        val face = topRoomDp - listShare - (list - listShare)
        // 190dp meets the 120dp minimum, so both rooms are kept. A 350dp need would leave 100dp,
        // and with a need above the whole room the figure would go negative.
        if (face >= MIN_FACE_ROOM_DP) {
            return DialerTopRegionRooms(face, list)
        }
        // A figure too small to draw gets nothing, and the whole region goes to the list.
        return DialerTopRegionRooms(0f, topRoomDp)
    }

    /** Height budget for the top region (screen minus keypad reserve). */
    fun topRegionRoomDp(screenHeightDp: Float, keypadReserveDp: Float): Float =
        (screenHeightDp - keypadReserveDp).coerceAtLeast(0f)

    /** Hologram figure room assuming it keeps [FACE_SHARE]/([FACE_SHARE]+[LIST_SHARE]). */
    fun faceRoomDp(topRoomDp: Float): Float =
        topRoomDp * FACE_SHARE / (FACE_SHARE + LIST_SHARE)

    /** Recents list room assuming it keeps [LIST_SHARE]/([FACE_SHARE]+[LIST_SHARE]). */
    fun listRoomDp(topRoomDp: Float): Float =
        topRoomDp * LIST_SHARE / (FACE_SHARE + LIST_SHARE)

    /** Minimum height the recents list needs (heading row plus first card plus item gap and panel padding). */
    fun listNeedDp(headingDp: Float, cardDp: Float): Float =
        headingDp + cardDp + LIST_ITEM_GAP_DP + LIST_PANEL_PADDING_DP
}
