/*
 * Wraps Android's TextToSpeech: it starts an engine, falling back to the phone's default engine
 * when the preferred one fails to start, and turns the engine's voices into selection options. It
 * applies a chosen voice with pitch and rate, and speaks text. Speaking runs speakText, then
 * voiceGroups, then voiceForRun. The text is made speakable and cut into chunks and script runs,
 * and runs are grouped by the voice that reads them. Each group is queued after the engine's voice
 * is switched, which happens only when the voice changes. The engine's voice is shared,
 * engine-wide state, so speakText puts homeVoice back once queuing is done. An engine should only
 * be used after onReady reports TextToSpeech.SUCCESS for it.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

/**
 * The single owner of the phone's text-to-speech engine.
 *
 * Every decision about *which* voice to use lives in [VenomVoiceSelection]; every decision about
 * *reading* the text lives in [VenomPronunciation]. This file only talks to the platform: it lists
 * the voices on the phone, applies a choice, and shapes the audio for the chosen route.
 */
object VenomVoiceEngine {

    private const val TAG = "VenomVoiceEngine"

    // Connecting is the user-facing latency cost, so it is bounded.
    private const val NETWORK_SYNTHESIS_TIMEOUT_MS = 2_500
    private const val NETWORK_SYNTHESIS_RETRIES = 1

    /**
     * preferredEnginePackage picks this package whenever it is among the installed engines.
     */
    private const val PREFERRED_ENGINE_PACKAGE = "com.google.android.tts"

    /**
     * Create the engine on [context]'s application context, handing the ready engine to
     * [onReady]. When a preferred engine is installed the engine is started against it; should
     * that engine fail to start, it is shut down and the phone's own engine is started instead.
     *
     * Returns the engine under construction so the creator can release it.
     */
    fun createEngine(
        context: Context,
        onReady: (TextToSpeech?, Int) -> Unit
    ): TextToSpeech? {
        // The engine outlives the caller, so it is bound to the application context rather than to
        // the short-lived one passed in.
        val appContext = context.applicationContext
        // Null when no engine service is found or listing fails; the engine is then built with the
        // platform default and no engine name.
        val preferredPackage = preferredEnginePackage(appContext)

        // The init listener needs the engine it belongs to, which only exists once the
        // constructor has returned, so it reads it through a holder.
        val holder = EngineHolder()

        if (preferredPackage == null) {
            // The lambda reads holder.engine when it runs, not when it is created, so it sees the
            // engine assigned by this line.
            holder.engine = TextToSpeech(appContext) { status -> onReady(holder.engine, status) }
            return holder.engine
        }
        // preferredPackage is passed as the engine name; any status other than SUCCESS switches to
        // the fallback branch below.
        holder.engine = TextToSpeech(appContext, { status ->
            if (status == TextToSpeech.SUCCESS) {
                onReady(holder.engine, status)
            } else {
                SafeLog.w(TAG, "The voice engine the app asked for could not be started - the phone's own engine is used instead")
                // A failure to close is only logged, so the fallback engine still gets started.
                try {
                    holder.engine?.shutdown()
                } catch (error: Exception) {
                    SafeLog.w(TAG, "The voice engine could not be closed", error)
                }
                holder.engine = null
                // The fallback listener needs a reference to its own engine, so it gets a fresh
                // holder instead of reusing the cleared one.
                val fallbackHolder = EngineHolder()
                fallbackHolder.engine = TextToSpeech(appContext) { fallbackStatus ->
                    onReady(fallbackHolder.engine, fallbackStatus)
                }
                // From here on onReady delivers the fallback engine, and holder.engine points at
                // it as well.
                holder.engine = fallbackHolder.engine
            }
        }, preferredPackage)
        return holder.engine
    }

    /**
     * Choose a voice through [VenomVoiceSelection.choose] and apply it to [tts].
     * Returns the voice that was applied, or null when none was chosen or it could not be applied.
     */
    fun applyChosen(
        tts: TextToSpeech,
        options: List<VenomVoiceSelection.Option>,
        preferredLocale: String,
        networkAvailable: Boolean,
        chosenId: String?,
        tone: VenomVoiceSelection.Tone
    ): VenomVoiceSelection.Option? {
        // When choose finds nothing, the engine is left exactly as it was and null is returned.
        val chosen = VenomVoiceSelection.choose(options, preferredLocale, networkAvailable, chosenId)
            ?: return null
        return if (apply(tts, chosen, tone)) chosen else null
    }

    /**
     * Point [tts] at [option]'s language and voice and set the tone.
     *
     * Returns false when the engine has no voice for the option's language or the engine could
     * not be configured; a voice the engine refuses is only logged.
     */
    fun apply(tts: TextToSpeech, option: VenomVoiceSelection.Option, tone: VenomVoiceSelection.Tone): Boolean {
        return try {
            // Locale.forLanguageTag does not throw on an ill-formed tag; it builds a locale from
            // the parts that parse.
            val locale = Locale.forLanguageTag(option.localeTag)
            val applied = tts.setLanguage(locale)
            // Only these two results stop the method; the LANG_AVAILABLE family are non-negative
            // and count as usable. This return leaves apply directly with false.
            if (applied == TextToSpeech.LANG_MISSING_DATA || applied == TextToSpeech.LANG_NOT_SUPPORTED) {
                SafeLog.w(TAG, "The engine has no voice for ${option.localeTag}")
                return false
            }
            // Options use the voice name as their id, as built in optionsOf. When no voice has
            // that name, only the language is set and apply still returns true. A null voice list
            // throws here and ends in the catch below.
            val voice = tts.voices.firstOrNull { it.name == option.id }
            if (voice != null) {
                val selected = tts.setVoice(voice)
                if (selected != TextToSpeech.SUCCESS) {
                    SafeLog.w(TAG, "The engine refused the voice ${option.id}")
                }
            }
            // Pitch and rate are set even when setVoice was refused, so the tone always follows a
            // successful language change.
            tts.setPitch(tone.pitch)
            tts.setSpeechRate(tone.rate)
            true
        } catch (error: Exception) {
            SafeLog.w(TAG, "The voice could not be set on the engine", error)
            false
        }
    }

    /**
     * The speak params for [route], at [volume] (clamped to 0.1..1.0), allowing both network and
     * embedded synthesis with a bounded network timeout and retry count.
     */
    fun speakParams(route: VenomVoiceSelection.Route, volume: Float = 1f): Bundle {
        // One bundle is built per speakText call and shared by all of its utterances.
        return Bundle().apply {
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, streamFor(route))
            putFloat(
                TextToSpeech.Engine.KEY_PARAM_VOLUME,
                volume.coerceIn(0.1f, 1f)
            )
            // Both features enabled lets the engine use a network voice when it can and an
            // embedded one otherwise.
            putString(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "1")
            putString(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, "1")
            // Together with the single retry, this bounds how long a network voice can delay the
            // first sound.
            putString(TextToSpeech.Engine.KEY_FEATURE_NETWORK_TIMEOUT_MS, NETWORK_SYNTHESIS_TIMEOUT_MS.toString())
            putString(TextToSpeech.Engine.KEY_FEATURE_NETWORK_RETRIES_COUNT, NETWORK_SYNTHESIS_RETRIES.toString())
        }
    }

    /**
     * Re-apply only the pitch and the speech rate — not the voice itself.
     */
    fun applyTone(tts: TextToSpeech, tone: VenomVoiceSelection.Tone) {
        // Failures are logged and swallowed, so the engine keeps whatever tone it had before.
        try {
            tts.setPitch(tone.pitch)
            tts.setSpeechRate(tone.rate)
        } catch (error: Exception) {
            SafeLog.w(TAG, "The tone could not be set on the engine", error)
        }
    }

    /**
     * Speak [text] through [tts], switching voice for each script run so each part is read with
     * a voice for its script and the rest with [homeVoice].
     *
     * [onUtterancesQueued] is called once, before speaking starts, with the number of utterances
     * that will be queued. The first utterance flushes the queue, the others are added to it.
     * Returns speak()'s result for the last utterance, or [TextToSpeech.ERROR] when the text is
     * blank or an utterance could not be queued. The engine is set back to [homeVoice] afterwards.
     */
    fun speakText(
        tts: TextToSpeech,
        text: String,
        options: List<VenomVoiceSelection.Option> = emptyList(),
        homeVoice: VenomVoiceSelection.Option? = null,
        networkAvailable: Boolean = false,
        route: VenomVoiceSelection.Route = VenomVoiceSelection.Route.MEDIA,
        tone: VenomVoiceSelection.Tone = VenomVoiceSelection.DEFAULT_TONE,
        volume: Float = 1f,
        utterancePrefix: String = "whocaller",
        onUtterancesQueued: (Int) -> Unit = {},
    ): Int {
        // A blank result returns ERROR before anything is queued, and onUtterancesQueued is never
        // called.
        val speakable = VenomPronunciation.speakable(text)
        if (speakable.isBlank()) return TextToSpeech.ERROR

        val params = speakParams(route, volume)
        val groups = voiceGroups(speakable, options, homeVoice, networkAvailable)
        // voiceGroups already drops blank runs, so this count equals the number of speak calls,
        // unless one fails midway and fewer are queued.
        onUtterancesQueued(groups.sumOf { group -> group.runs.count { !it.text.isBlank() } })

        var first = true
        var result = TextToSpeech.ERROR
        // Starts as null, so a first group whose voice is also null leaves the engine's current
        // voice untouched.
        var currentVoiceId: String? = null
        for (group in groups) {
            // Only switch the engine when the voice actually changes.
            if (group.voice?.id != currentVoiceId) {
                var voice = group.voice
                // If the group's voice cannot be applied, homeVoice is applied instead.
                // currentVoiceId then records homeVoice, so a following homeVoice group is not
                // applied again. Example: groups A, home, A retry A at the third group.
                if (voice != null && !apply(tts, voice, tone)) {
                    if (homeVoice != null) apply(tts, homeVoice, tone)
                    voice = homeVoice
                }
                currentVoiceId = voice?.id
            }
            for (run in group.runs) {
                if (!run.text.isBlank()) {
                    result = tts.speak(
                        run.text,
                        if (first) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD,
                        params,
                        "$utterancePrefix-${System.currentTimeMillis()}"
                    )
                    // Runs queued so far stay queued, and the engine is not set back to homeVoice
                    // on this path.
                    if (result == TextToSpeech.ERROR) return result
                    first = false
                }
            }
        }
        // Skipped when the last applied voice already is homeVoice, avoiding a redundant
        // setLanguage and setVoice.
        if (homeVoice != null && homeVoice.id != currentVoiceId) {
            apply(tts, homeVoice, tone)
        }
        // The speak result of the last queued run, normally TextToSpeech.SUCCESS.
        return result
    }

    /**
     * Split [spoken] into chunks and script runs, and merge consecutive runs that are spoken with
     * the same voice into one group.
     */
    private fun voiceGroups(
        spoken: String,
        options: List<VenomVoiceSelection.Option>,
        homeVoice: VenomVoiceSelection.Option?,
        networkAvailable: Boolean
    ): List<VoiceGroup> {
        // Example: runs Latin, another script, Latin give three groups: home, script voice, home.
        // With no voice for that script, all three map to homeVoice and merge into one group.
        val groups = mutableListOf<VoiceGroup>()
        // Groups span chunk boundaries, so same-voice runs at the end of one chunk and the start
        // of the next share a group.
        for (chunk in VenomSpeechChunks.chunks(spoken)) {
            for (run in VenomScriptRuns.runs(chunk)) {
                // Blank runs are dropped here, so they never split two same-voice groups apart.
                if (run.text.isBlank()) continue
                val voice = voiceForRun(run, options, homeVoice, networkAvailable)
                val last = groups.lastOrNull()
                if (last != null && last.voice?.id == voice?.id) {
                    // The group is replaced by a copy with the run appended, which keeps the runs
                    // in text order.
                    groups[groups.size - 1] = last.copy(runs = last.runs + run)
                    continue
                }
                groups.add(VoiceGroup(voice, listOf(run)))
            }
        }
        return groups
    }

    /**
     * The voice for [run]: Latin text, digits, marks and blanks use [homeVoice]; any other script
     * uses a voice for that script when one exists, else [homeVoice].
     */
    private fun voiceForRun(
        run: VenomScriptRun,
        options: List<VenomVoiceSelection.Option>,
        homeVoice: VenomVoiceSelection.Option?,
        networkAvailable: Boolean
    ): VenomVoiceSelection.Option? {
        // These four scripts are always read by homeVoice; they are shared across languages.
        if (run.script != VenomScript.LATIN && run.script != VenomScript.DIGITS &&
            run.script != VenomScript.MARK && run.script != VenomScript.BLANK
        ) {
            // A null from forScript falls through to homeVoice, which may itself be null.
            val option = VenomVoiceSelection.forScript(options, run.script, networkAvailable)
            if (option != null) return option
        }
        return homeVoice
    }

    /** Audio attributes with the usage that matches [route], for speech content. */
    fun audioAttributes(route: VenomVoiceSelection.Route): AudioAttributes {
        // The when must cover every Route value, so adding a route fails to compile until both
        // this and streamFor handle it.
        val usage = when (route) {
            VenomVoiceSelection.Route.IN_CALL -> AudioAttributes.USAGE_VOICE_COMMUNICATION
            VenomVoiceSelection.Route.RINGING -> AudioAttributes.USAGE_NOTIFICATION_RINGTONE
            VenomVoiceSelection.Route.MEDIA -> AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY
        }
        return AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }

    /**
     * The stream [route] is played on: the voice call stream in a call, the ring stream while
     * ringing, and the music stream otherwise.
     */
    fun streamFor(route: VenomVoiceSelection.Route): Int = when (route) {
        // speakParams uses this value as KEY_PARAM_STREAM for every utterance.
        VenomVoiceSelection.Route.IN_CALL ->
            android.media.AudioManager.STREAM_VOICE_CALL

        VenomVoiceSelection.Route.RINGING ->
            android.media.AudioManager.STREAM_RING

        VenomVoiceSelection.Route.MEDIA ->
            android.media.AudioManager.STREAM_MUSIC
    }

    /** Whether the phone's active network has internet capability. */
    fun networkAvailable(context: Context): Boolean = try {
        // False on every failed step: no connectivity service, no active network, or no
        // capabilities for it.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val capabilities = connectivity.activeNetwork?.let(connectivity::getNetworkCapabilities)
            ?: return false
        // NET_CAPABILITY_INTERNET says the network is meant to reach the internet, not that it has
        // been validated to.
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (error: Exception) {
        SafeLog.w(TAG, "The phone's connection could not be checked", error)
        false
    }

    /** The locale of the phone's language, as a language tag. */
    fun preferredLocale(): String = Locale.getDefault().toLanguageTag()

    /**
     * The engine to open the voice with: the preferred engine when it is installed, otherwise the
     * first installed text-to-speech engine, or null when none is found.
     */
    fun preferredEnginePackage(context: Context): String? {
        return try {
            // Every service that answers the TTS_SERVICE intent is an installed engine.
            val engines = context.packageManager
                .queryIntentServices(Intent("android.intent.action.TTS_SERVICE"), PackageManager.GET_META_DATA)
                .mapNotNull { it.serviceInfo?.packageName }
                .distinct()
            // Example: installed [x, preferred] gives the preferred package, [x, y] gives x, and
            // [] gives null.
            engines.firstOrNull { it == PREFERRED_ENGINE_PACKAGE } ?: engines.firstOrNull()
        } catch (error: Exception) {
            SafeLog.w(TAG, "The speech engines on this phone could not be listed", error)
            null
        }
    }

    /** The voices an engine offers, minus any without a name. */
    fun optionsOf(tts: TextToSpeech): List<VenomVoiceSelection.Option> {
        val voices = try {
            // A null voice list becomes empty, so optionsOf then returns no options.
            tts.voices.orEmpty()
        } catch (error: Exception) {
            SafeLog.w(TAG, "The list of voices could not be read", error)
            emptySet()
        }
        // Both the display name and the id are the voice name; apply relies on this to find the
        // voice again.
        return voices.map { voice ->
            VenomVoiceSelection.Option(
                engineName = voice.name,
                localeTag = voice.locale.toLanguageTag(),
                quality = qualityOf(voice),
                needsNetwork = voice.isNetworkConnectionRequired,
                id = voice.name
            )
        }.filter { it.id.isNotBlank() }
    }

    /**
     * Maps the platform's numeric voice quality onto the selection's quality scale. A name
     * containing "espeak" wins over whatever quality the voice reports.
     */
    private fun qualityOf(voice: Voice): VenomVoiceSelection.Quality {
        // A formant voice is the thing least worth preferring, so it is recognised by name —
        // whatever quality it reports.
        if (voice.name.lowercase(Locale.ROOT).contains("espeak")) return VenomVoiceSelection.Quality.POOR
        return when (voice.quality) {
            Voice.QUALITY_VERY_HIGH -> VenomVoiceSelection.Quality.EXCELLENT
            Voice.QUALITY_HIGH -> VenomVoiceSelection.Quality.GOOD
            Voice.QUALITY_NORMAL -> VenomVoiceSelection.Quality.FAIR
            Voice.QUALITY_LOW, Voice.QUALITY_VERY_LOW -> VenomVoiceSelection.Quality.POOR
            else -> VenomVoiceSelection.Quality.UNKNOWN
        }
    }

    /**
     * Lets an init listener reach an engine that is assigned only after the TextToSpeech
     * constructor returns.
     */
    private class EngineHolder {
        /**
         * The init listener may run on a different thread from createEngine, so writes to engine
         * must be visible across threads.
         */
        @Volatile
        var engine: TextToSpeech? = null
    }

    /** Consecutive script runs spoken with the same [voice]. */
    private data class VoiceGroup(
        val voice: VenomVoiceSelection.Option?,
        val runs: List<VenomScriptRun>
    )

}
