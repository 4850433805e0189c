/*
 * Keeps a caret consistent between the raw text the user typed and the formatted text the box
 * shows. The editing helpers work on the raw string and return the new text together with the new
 * caret. The two mapping functions rebuild an Alignment from the formatter output on every call.
 * It pairs typed and shown digits by their common trailing run, which accounts for leading digits
 * the formatter added or removed. Offsets should be mapped against the same raw string that was
 * just edited.
 */
package com.example.util

import kotlin.collections.getOrNull

/**
 * Caret math for the dialer's number box. The entry is kept as raw text and the
 * box shows its [PhoneNumberNormalizer.formatDisplay] form; these helpers map a
 * caret between the two.
 */
object DialerNumberField {

    /** Formatted text shown in the box for the stored entry. */
    fun display(raw: String): String = PhoneNumberNormalizer.formatDisplay(raw)

    /** A caret always sits inside the text it points into. */
    fun clampCaret(caret: Int, raw: String): Int = caret.coerceIn(0, raw.length)

    /** Insert one digit where the caret sits and advance past it. */
    fun insertAtCaret(raw: String, caret: Int, digit: Char): Pair<String, Int> {
        val at = clampCaret(caret, raw)
        return (raw.substring(0, at) + digit + raw.substring(at)) to at + 1
    }

    /** Backspace: remove the character just before the caret and step the caret back. */
    fun deleteBeforeCaret(raw: String, caret: Int): Pair<String, Int> {
        val at = clampCaret(caret, raw)
        // With nothing before the caret, the entry and the caret come back unchanged.
        if (at <= 0) return raw to at
        val del = at - 1
        return (raw.substring(0, del) + raw.substring(at)) to del
    }

    /**
     * Display offset for a raw caret: right after the displayed digit that
     * matches the last typed digit before the caret, or at the first shown digit
     * when only digits hidden by the formatter precede the caret.
     */
    fun caretToDisplayOffset(raw: String, caret: Int): Int {
        val alignment = align(raw)
        // When no shown digit lies at or past alignedStart, every caret maps to the start of the
        // box.
        val anchor = alignment.firstVisibleOffset() ?: return 0
        val typedAbove = raw.substring(0, clampCaret(caret, raw)).count { it.isDigit() }
        // Typed digits the formatter hid have no shown partner, so the caret is placed just before
        // the first aligned shown digit.
        if (typedAbove <= alignment.hiddenDigits) return anchor
        // Example: with hiddenDigits 1, alignedStart 2 and three typed digits before the caret,
        // the third typed digit pairs with shown digit 2 + (3 - 1 - 1) = 3, and the caret goes
        // just after that digit's offset.
        val visibleDigit = alignment.alignedStart + (typedAbove - alignment.hiddenDigits - 1)
        return (alignment.digitOffsets[visibleDigit] + 1).coerceAtMost(alignment.display.length)
    }

    /** Where the raw entry caret sits for a display caret at [displayOffset]. */
    fun displayOffsetToCaret(raw: String, displayOffset: Int): Int {
        val alignment = align(raw)
        if (alignment.digitOffsets.isEmpty()) return 0
        val clamped = displayOffset.coerceIn(0, alignment.display.length)
        var index = alignment.alignedStart
        var digitOrdinal = 0
        // This counts the aligned shown digits strictly left of the display caret and skips the
        // digits before alignedStart that the formatter added.
        while (index < alignment.digitOffsets.size && alignment.digitOffsets[index] < clamped) {
            digitOrdinal++
            index++
        }
        // Hidden typed digits always sit left of any display caret, so they are added back before
        // the raw position is looked up. The caret lands just before that typed digit, or at the
        // end when no typed digit remains.
        val rawOrdinal = alignment.hiddenDigits + digitOrdinal
        if (rawOrdinal < alignment.typedPositions.size) {
            return alignment.typedPositions[rawOrdinal]
        }
        return raw.length
    }

    /**
     * Lines up the typed digits with the displayed digits by their shared tail;
     * digits before that tail are the ones the formatter added or dropped.
     */
    private fun align(raw: String): Alignment {
        val shown = PhoneNumberNormalizer.formatDisplay(raw)
        val digitOffsets = shown.indices.filter { shown[it].isDigit() }
        val typed = raw.filter { it.isDigit() }
        val visible = shown.filter { it.isDigit() }
        val shared = sharedTailLength(typed, visible)
        val typedPositions = raw.indices.filter { raw[it].isDigit() }
        // alignedStart counts the leading shown digits with no typed partner, and hiddenDigits
        // counts the leading typed digits with no shown partner. Example: if 09876 were shown as
        // +91 9876, the two share a 4-digit tail, which gives alignedStart 6 - 4 = 2 and
        // hiddenDigits 5 - 4 = 1.
        return Alignment(shown, digitOffsets, typedPositions, visible.length - shared, typed.length - shared)
    }

    /** Number of trailing digits the two strings have in common. */
    private fun sharedTailLength(typed: String, visible: String): Int {
        var i = 0
        // The comparison walks back from the ends and stops at the first mismatch or when either
        // string runs out.
        while (i < typed.length && i < visible.length &&
            typed[typed.length - 1 - i] == visible[visible.length - 1 - i]
        ) {
            i++
        }
        return i
    }

    private class Alignment(
        val display: String,
        val digitOffsets: List<Int>,
        val typedPositions: List<Int>,
        val alignedStart: Int,
        val hiddenDigits: Int,
    ) {
        fun firstVisibleOffset(): Int? = digitOffsets.getOrNull(alignedStart)
    }
}
