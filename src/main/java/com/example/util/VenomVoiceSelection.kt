/*
 * Ranks installed text-to-speech voices for a language and picks the one to speak with, and adds
 * small helpers that label a voice for the user and choose the audio route. order sorts on four
 * keys in turn: how closely the voice's locale matches the preferred or fallback locale, its
 * quality (lowered when it needs a network that is not available), whether it uses the network,
 * and its id. chain and choose build on order by moving the user's chosen voice to the front.
 * forScript applies the last three keys to the voices of a single language.
 */
package com.example.util

import java.util.Locale

/**
 * The assistant's speaking voice: ranks the installed voices for a language, picks one,
 * and says where its audio should be routed.
 *
 * The decision is a pure function of data: given a language, a list of installed voices and
 * a connectivity flag, the chain it returns is fully determined.
 */
object VenomVoiceSelection {

    /** Quality of an installed voice, as the engine itself reports it. */
    enum class Quality { EXCELLENT, GOOD, FAIR, POOR, UNKNOWN }

    /** One installed voice. [id] is engine-specific and only used to return a choice to TTS. */
    data class Option(
        val id: String,
        val localeTag: String,
        val quality: Quality,
        val needsNetwork: Boolean,
        val engineName: String,
    )

    /** The pitch and rate speech is spoken at. */
    data class Tone(val pitch: Float, val rate: Float)

    /** Where the spoken output plays. */
    enum class Route {
        /** A call is in progress. */
        IN_CALL,

        /** The device is ringing. */
        RINGING,

        /** Neither a call nor ringing. */
        MEDIA,
    }

    fun routeFor(callLive: Boolean, ringing: Boolean): Route = when {
        // A live call takes priority, so callLive and ringing both true still gives IN_CALL.
        callLive -> Route.IN_CALL
        ringing -> Route.RINGING
        else -> Route.MEDIA
    }

    val DEFAULT_TONE = Tone(1.0f, 0.95f)

    /** A friendly description of a voice, derived from its quality band. */
    fun warmLabel(option: Option): String = when (option.quality) {
        Quality.EXCELLENT -> "Clear and calm"
        Quality.GOOD -> "Bright and energetic"
        Quality.FAIR -> "Warm and friendly"
        // The two lowest bands share one label, so the text alone cannot tell them apart.
        Quality.POOR, Quality.UNKNOWN -> "Steady and plain"
    }

    /**
     * A human language name for a voice's locale, in the user's display language,
     * rather than the BCP tag.
     */
    fun languageName(option: Option): String = runCatching { Locale.forLanguageTag(option.localeTag) }
        .getOrDefault(Locale.ROOT)
        .let { locale ->
            val language = locale.getDisplayLanguage(Locale.getDefault()).orEmpty()
            // The region is added only when it has a localised name of its own.
            val region = locale.getDisplayCountry(Locale.getDefault()).orEmpty()
            // A blank language name, as for an empty tag, falls back to a generic phrase. The
            // region is appended only when its name in the user's language differs from its
            // Locale.ROOT name.
            when {
                language.isBlank() -> "Your language"
                region.isNotBlank() && region != locale.getDisplayCountry(Locale.ROOT) -> "$language ($region)"
                else -> language
            }
        }

    /** How a voice is described to the user with respect to needing a connection. */
    fun voiceNote(option: Option): String =
        if (option.needsNetwork) "Clearest with a connection" else "Works offline"

    /**
     * Orders [options] so the best choice is first.
     *
     * Ties are broken by [Option.id], so the order does not depend on the engine's
     * enumeration order.
     */
    fun order(
        options: List<Option>,
        preferredLocale: String,
        networkAvailable: Boolean,
        fallbackLocale: String? = null,
    ): List<Option> {
        // Tags are compared trimmed and lower-cased, and the language is the part before the first
        // hyphen: "en-US" gives wanted "en-us" and wantedLanguage "en".
        val wanted = preferredLocale.trim().lowercase()
        val wantedLanguage = wanted.substringBefore('-')
        // A blank fallback becomes null, which switches off ranks 3 to 5 in localeRank.
        val fallback = fallbackLocale?.trim()?.lowercase()?.ifEmpty { null }
        val fallbackLanguage = fallback?.substringBefore('-')

        // Earlier keys dominate, so a POOR voice in the exact locale still sorts ahead of an
        // EXCELLENT voice in another language.
        return options.sortedWith(
            compareBy(
                { localeRank(it, wanted, wantedLanguage, fallback, fallbackLanguage) },
                { qualityRank(it, networkAvailable) },
                { networkRank(it, networkAvailable) },
                { it.id },
            )
        )
    }

    /**
     * The ranked voices with the chosen one (or, if it is absent, the best one) moved to the head.
     */
    fun chain(
        options: List<Option>,
        preferredLocale: String,
        networkAvailable: Boolean,
        chosenId: String?,
        fallbackLocale: String? = null,
    ): List<Option> = order(options, preferredLocale, networkAvailable, fallbackLocale).let { ranked ->
        if (ranked.isEmpty()) emptyList() else {
            // A null or unknown chosenId matches nothing, so the top-ranked voice leads instead.
            val head = ranked.firstOrNull { it.id == chosenId } ?: ranked.first()
            // The remaining voices keep their ranked order, and any other entry that shares the
            // head's id is dropped as well.
            listOf(head) + ranked.filterNot { it.id == head.id }
        }
    }

    /**
     * The user's chosen voice for [preferredLocale], or the best available one if that was not
     * chosen.
     */
    fun choose(
        options: List<Option>,
        preferredLocale: String,
        networkAvailable: Boolean,
        chosenId: String?,
        fallbackLocale: String? = null,
    ): Option? = chain(options, preferredLocale, networkAvailable, chosenId, fallbackLocale).firstOrNull()

    /**
     * The best voice able to speak a run in [script], or null when the script has no language
     * tag or no installed voice matches it.
     */
    fun forScript(options: List<Option>, script: VenomScript, networkAvailable: Boolean): Option? {
        val languageTag = VenomScriptRuns.languageTag(script) ?: return null  // there is no tag to match.
        // Only the language part of each voice's tag is compared, so a tag "hi" matches both "hi"
        // and "hi-IN" voices. Locale closeness plays no part in the ranking here.
        val wanted = languageTag.lowercase()
        return options
            .filter { it.localeTag.trim().lowercase().substringBefore('-') == wanted }
            .minWithOrNull(compareBy(
                { qualityRank(it, networkAvailable) },
                { networkRank(it, networkAvailable) },
                { it.id },
            ))
    }

    /**
     * Lower is better. With preferred "fr-FR" and fallback "de-DE", the scores are: "fr-FR" 0,
     * "fr-CA" 1, bare "fr" 2, "de-DE" 3, "de-AT" 4, bare "de" 5, any English voice 6, anything
     * else 7.
     */
    private fun localeRank(
        option: Option,
        wanted: String,
        wantedLanguage: String,
        fallback: String?,
        fallbackLanguage: String?,
    ): Int {
        val tag = option.localeTag.trim().lowercase()
        val language = tag.substringBefore('-')
        return when {
            tag == wanted -> 0
            // A regional variant of the wanted language ranks above the bare language tag.
            language == wantedLanguage && tag != wantedLanguage -> 1
            tag == wantedLanguage -> 2
            fallback != null && tag == fallback -> 3
            fallbackLanguage != null && language == fallbackLanguage && tag != fallbackLanguage -> 4
            fallbackLanguage != null && tag == fallbackLanguage -> 5
            language == "en" -> 6
            else -> 7
        }
    }

    /**
     * Example, offline: an EXCELLENT network voice drops to 1 and ties with a GOOD bundled voice,
     * and networkRank then puts the bundled one first. The cap keeps a POOR network voice at 4,
     * level with UNKNOWN.
     */
    private fun qualityRank(option: Option, networkAvailable: Boolean): Int {
        val base = when (option.quality) {
            Quality.EXCELLENT -> 0
            Quality.GOOD -> 1
            Quality.FAIR -> 2
            Quality.POOR -> 3
            Quality.UNKNOWN -> 4
        }
        // A network voice we cannot reach is worth less than one bundled with the engine.
        return if (option.needsNetwork && !networkAvailable) minOf(base + 1, 4) else base
    }

    /** Online, prefer the network voice; offline, prefer the one that will actually speak. */
    private fun networkRank(option: Option, networkAvailable: Boolean): Int =
        if (networkAvailable) {
            if (option.needsNetwork) 0 else 1
        } else {
            if (option.needsNetwork) 1 else 0
        }
}
