/*
 * Classifies each character of a string into a VenomScript by its UTF-16 code unit and groups
 * consecutive characters of equal script. It then runs two passes: fold glues neutral runs onto
 * the run before them, and mergeAdjacent rejoins neighbours that now share a script. The order
 * matters, because mergeAdjacent only sees like-scripted runs as adjacent once fold has absorbed
 * the neutral text between them. languageTag then maps a run's script to a language tag.
 */
package com.example.util

/**
 * Language-aware segmentation for mixed-script text.
 *
 * Walks the text character by character, assigning each a [VenomScript] by Unicode block, and
 * groups contiguous like-scripted characters into runs. Pure Kotlin — no Android dependency.
 *
 * Digits/punctuation/whitespace ([VenomScript.DIGITS], [VenomScript.MARK], [VenomScript.BLANK]) are
 * folded into the preceding run instead of forming their own run, so "Venom AI is online" stays one
 * LATIN run rather than several — no label noise for same-script text.
 */
object VenomScriptRuns {

    /**
     * BCP-47 language tag for a script, used to seed Android TTS. Null for [VenomScript.LATIN] and
     * the neutral scripts — the speaker then uses the locale's current default voice for that run.
     */
    fun languageTag(script: VenomScript): String? = when (script) {
        VenomScript.DEVANAGARI -> "hi"
        VenomScript.BENGALI -> "bn"
        VenomScript.PUNJABI -> "pa"
        VenomScript.GUJARATI -> "gu"
        VenomScript.TAMIL -> "ta"
        VenomScript.TELUGU -> "te"
        VenomScript.KANNADA -> "kn"
        VenomScript.MALAYALAM -> "ml"
        VenomScript.ORIYA -> "or"
        VenomScript.ARABIC -> "ar"
        VenomScript.HEBREW -> "he"
        VenomScript.CJK -> "zh"
        VenomScript.KOREAN -> "ko"
        VenomScript.THAI -> "th"
        // A leading neutral run returned by runs also lands here, so it gets no tag.
        VenomScript.LATIN, VenomScript.DIGITS, VenomScript.MARK, VenomScript.BLANK -> null
    }

    /** Classify a single character into a [VenomScript] by Unicode block. */
    fun scriptOf(char: Char): VenomScript = when {
        // Whitespace, digits and non-letters are caught before any block range, so '×' (0x00D7),
        // though inside the 0x00C0..0x024F range below, is MARK rather than LATIN.
        char.isWhitespace() -> VenomScript.BLANK
        char.isDigit() -> VenomScript.DIGITS
        !char.isLetter() -> VenomScript.MARK
        char.code in 0x0041..0x005A || char.code in 0x0061..0x007A -> VenomScript.LATIN
        char.code in 0x00C0..0x024F -> VenomScript.LATIN // Latin-1 Supplement + Latin Extended-A/B
        char.code in 0x0900..0x097F -> VenomScript.DEVANAGARI
        char.code in 0x0980..0x09FF -> VenomScript.BENGALI
        char.code in 0x0A00..0x0A7F -> VenomScript.PUNJABI
        char.code in 0x0A80..0x0AFF -> VenomScript.GUJARATI
        char.code in 0x0B00..0x0B7F -> VenomScript.ORIYA
        char.code in 0x0B80..0x0BFF -> VenomScript.TAMIL
        char.code in 0x0C00..0x0C7F -> VenomScript.TELUGU
        char.code in 0x0C80..0x0CFF -> VenomScript.KANNADA
        char.code in 0x0D00..0x0D7F -> VenomScript.MALAYALAM
        char.code in 0x0600..0x06FF || char.code in 0x0750..0x077F -> VenomScript.ARABIC
        char.code in 0x0590..0x05FF -> VenomScript.HEBREW
        // Only precomposed syllables match here; Hangul Jamo letters fall through to the LATIN
        // default.
        char.code in 0xAC00..0xD7AF -> VenomScript.KOREAN // Hangul Syllables
        char.code in 0x4E00..0x9FFF || char.code in 0x3040..0x30FF -> VenomScript.CJK // Han + Kana
        char.code in 0x0E00..0x0E7F -> VenomScript.THAI
        else -> VenomScript.LATIN // unmapped letters default to Latin
    }

    /**
     * Split [text] into ordered, like-script runs. Digit/mark/blank characters are folded into the
     * preceding run; neutral text at the start, with no run before it, stays a run of its own.
     * Returns an empty list for empty input.
     */
    fun runs(text: String): List<VenomScriptRun> {
        if (text.isEmpty()) return emptyList()

        // 1. Group contiguous characters by their script.
        val grouped = mutableListOf<VenomScriptRun>()
        var idx = 0
        while (idx < text.length) {
            val script = scriptOf(text[idx])
            val start = idx
            // The inner loop always advances at least once because text[idx] matches its own
            // script, so the outer loop always terminates.
            while (idx < text.length && scriptOf(text[idx]) == script) idx++
            grouped.add(VenomScriptRun(text.substring(start, idx), script))
        }

        // 2. Fold neutral runs (DIGITS / MARK / BLANK) into the preceding run.
        return fold(grouped)
    }

    private fun fold(grouped: List<VenomScriptRun>): List<VenomScriptRun> {
        val folded = mutableListOf<VenomScriptRun>()
        for (run in grouped) {
            val neutral = run.script == VenomScript.DIGITS
                || run.script == VenomScript.MARK
                || run.script == VenomScript.BLANK
            // For "Hi 42" the grouped runs are LATIN "Hi", BLANK " " and DIGITS "42"; both neutral
            // runs attach here, giving one LATIN run "Hi 42".
            if (neutral && folded.isNotEmpty()) {
                // Attach to the previous run (keep its script).
                val prev = folded.removeAt(folded.size - 1)
                folded.add(VenomScriptRun(prev.text + run.text, prev.script))
            } else if (neutral && folded.isEmpty()) {
                // Leading neutral text with no prior run stays as its own entry.
                folded.add(run)
            } else {
                // A non-neutral run always opens a new entry, even when its script equals the
                // previous entry's; mergeAdjacent joins those afterwards.
                folded.add(run)
            }
        }
        // 3. Merge adjacent runs that ended up with the same script (digit folding can join them).
        return mergeAdjacent(folded)
    }

    private fun mergeAdjacent(runs: List<VenomScriptRun>): List<VenomScriptRun> {
        val out = mutableListOf<VenomScriptRun>()
        for (run in runs) {
            val last = out.lastOrNull()
            // For "abc 12 def", fold yields LATIN "abc 12 " then LATIN "def", which are joined
            // here into "abc 12 def". A leading neutral run never merges with the run after it,
            // because their scripts differ.
            if (last != null && last.script == run.script) {
                out[out.size - 1] = VenomScriptRun(last.text + run.text, last.script)
            } else {
                out.add(run)
            }
        }
        return out
    }
}
