/*
 * Classifies a spoken utterance by the first topic whose phrase list it contains, and tests
 * whether an utterance holds a given word as a whole token. Both paths run their input through
 * normalise first, so case, punctuation and repeated spaces never change a match. topicFor scans
 * TOPIC_PHRASES in declaration order and stops at the first hit, and questionNeedsAppData just
 * asks whether that scan found a topic.
 */
package com.example.util

/**
 * The deterministic rules the assistant's voice control uses to decide whether a spoken question
 * is about the user's own records, and whether an utterance really contains a given word.
 */
object VenomVoiceRules {

    /**
     * What an utterance asks for, so it can be routed to the right path.
     *
     *  - [MESSAGES] / [CALLS] / [CONTACTS] / [LEADS] / [ALARMS] / [SCHEDULE] / [REVENUE]:
     *    a question about the user's own data.
     *  - [NONE]: a question that touches none of those records.
     */
    enum class RecordTopic { CALLS, CONTACTS, MESSAGES, ALARMS, SCHEDULE, LEADS, REVENUE, NONE }

    /** Phrases that mark a question about each topic, checked in this order. */
    private val TOPIC_PHRASES: List<Pair<RecordTopic, List<String>>> = listOf(
        RecordTopic.MESSAGES to listOf(
            "my messages", "my sms", "my chats", "my whatsapp", "unread message", "unread messages",
            "who texted", "who messaged", "how many messages", "messages today", "message today",
        ),
        RecordTopic.CALLS to listOf(
            "my calls", "my call log", "call log", "call history",
            "who called", "who called me", "who rang me",
            "missed call", "missed calls", "recent call", "recent calls", "last call",
            "calls today", "calls yesterday", "calls this week", "calls last week",
            "calls this month", "calls last month", "calls last year",
            "how many calls", "who called yesterday", "who called today",
        ),
        RecordTopic.CONTACTS to listOf(
            "my contacts", "my contact list", "contact list", "phone book",
            "address book", "my address book", "how many contacts", "who is in my contacts",
            "who is in my phonebook",
        ),
        RecordTopic.LEADS to listOf(
            "my leads", "my clients", "my customers",
        ),
        RecordTopic.ALARMS to listOf(
            "my alarms", "my alarm", "alarm schedule", "my reminders",
            "my follow up", "my follow ups", "what alarm",
        ),
        RecordTopic.SCHEDULE to listOf(
            "my calendar", "my schedule", "my day", "my week",
            "what happened today", "what did i do today",
        ),
        RecordTopic.REVENUE to listOf(
            "my revenue", "my earnings", "my income",
        ),
    )

    /**
     * Returns true when the question cannot be answered without reading
     * the user's own records.
     */
    fun questionNeedsAppData(utterance: String): Boolean =
        topicFor(utterance) != RecordTopic.NONE

    /**
     * Which of the user's own tables a spoken question needs. A question touching no
     * record at all returns [RecordTopic.NONE].
     */
    fun topicFor(utterance: String): RecordTopic {
        // Matching runs on the normalised form, so "Who CALLED me?" becomes "who called me" before
        // any comparison.
        val spoken = normalise(utterance)
        // An empty or punctuation-only utterance has nothing to match and counts as touching no
        // record.
        if (spoken.isBlank()) return RecordTopic.NONE
        for ((topic, phrases) in TOPIC_PHRASES) {
            // This is a plain substring test, so a phrase also matches at the start of a longer
            // word, as "my day" does inside "my days". The first listed topic wins, so "my
            // messages and my calls" returns MESSAGES, not CALLS. Phrases are normalised too, so
            // both sides are in the same form.
            if (phrases.any { spoken.contains(normalise(it)) }) return topic
        }

        return RecordTopic.NONE
    }

    /**
     * True when the utterance contains [word] as a whole token after
     * normalisation (case-folding, punctuation-stripping, whitespace collapse).
     *
     * Plain `equals` on whitespace-tokens, not a phonetic comparison.
     */
    fun saysWord(text: String, word: String): Boolean {
        val spoken = normalise(text)
        val target = normalise(word)

        // Both sides must be non-blank, and the target is compared whole against each token, so a
        // target that normalises to two words, such as "good night", never matches. Example:
        // saysWord("Stop, now!", "STOP") compares "stop" with ["stop", "now"] and returns true.
        return spoken.isNotBlank() && target.isNotBlank() &&
            spoken.split(' ').any { it == target }
    }
    /**
     * Kotlin's lowercase() ignores the device locale. After that, every character that is not an
     * ASCII letter, digit or whitespace becomes a space, so "Don't!" turns into "don t".
     */
    private fun normalise(text: String): String =
        text.lowercase()
            .replace(NOT_A_WORD, " ")
            .replace(EXTRA_SPACES, " ")
            .trim()
    private val NOT_A_WORD = Regex("[^a-z0-9\\s]")
    private val EXTRA_SPACES = Regex("\\s+")
}
