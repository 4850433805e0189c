/*
 * Splits trimmed text into speakable chunks in three escalating passes: sentences first, then
 * clauses for sentences over maxChars, then word cuts for clauses still too long. Each helper
 * appends to the shared out list as it goes, so chunk order matches the source text.
 */
package com.example.util

/**
 * Splits assistant text into short chunks for low-latency TTS.
 *
 * Strategy: sentence boundaries (. ! ? …), then clause boundaries (, ; :),
 * then word boundaries — each chunk at most maxChars characters.
 */
object VenomSpeechChunks {

    const val MAX_CHARS: Int = 140

    /**
     * The lookbehind keeps the ending punctuation on its sentence and consumes only the whitespace
     * after it, so punctuation with no following whitespace, as in "3.5", never splits.
     */
    private val SENTENCE_BREAK = Regex("""(?<=[.!?…])\s+""")
    private val CLAUSE_BREAK = Regex("""(?<=[,;:])\s+""")

    fun chunks(text: String, maxChars: Int = MAX_CHARS): List<String> {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return emptyList()
        // Limits this small are not split; the whole text is one chunk.
        if (maxChars < 20) return listOf(trimmed)

        val out = mutableListOf<String>()
        val sentences = trimmed.split(SENTENCE_BREAK)
        for (sentence in sentences) {
            val piece = sentence.trim()
            if (piece.isEmpty()) continue
            if (piece.length <= maxChars) {
                out.add(piece)
                continue
            }
            splitLongSentence(piece, maxChars, out)
        }
        return if (out.isEmpty()) listOf(trimmed) else out
    }

    private fun splitLongSentence(sentence: String, maxChars: Int, out: MutableList<String>) {
        val clauses = sentence.split(CLAUSE_BREAK)
        for (clause in clauses) {
            val c = clause.trim()
            if (c.isEmpty()) continue
            if (c.length <= maxChars) {
                out.add(c)
                continue
            }
            splitAtWords(c, maxChars, out)
        }
    }

    private fun splitAtWords(text: String, maxChars: Int, out: MutableList<String>) {
        var remaining = text.trim()
        while (remaining.length > maxChars) {
            // Searches backward from index maxChars for a plain ' '; if there is none, or it is at
            // index 0, the text is cut hard at maxChars. With maxChars 20 and the last space at
            // index 17, the chunk is the first 17 characters.
            val boundary = remaining.lastIndexOf(' ', maxChars).takeIf { it > 0 } ?: maxChars
            val chunk = remaining.substring(0, boundary).trim()
            if (chunk.isNotEmpty()) out.add(chunk)
            // Trimming drops the boundary space so the next chunk starts on a word; boundary is
            // always positive, so each pass shortens remaining and the loop ends.
            remaining = remaining.substring(boundary).trim()
        }
        if (remaining.isNotEmpty()) out.add(remaining)
    }
}
