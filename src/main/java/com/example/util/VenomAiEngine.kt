/*
 * Answers voice questions and gives screening help for a calling app, and keeps the assistant's
 * settings in shared preferences. Settings are read into a VenomConfig with loadConfig, and
 * saveConfig writes them to two preference files and also hands them to a repository in a
 * background coroutine. Spoken questions are answered first by generateLocalAnswer, which matches
 * keywords against an AppIntelligenceContext snapshot and the recent call logs; null from it means
 * no canned answer fits. queryBackendVenomApi posts the prompt, persona and the same snapshot as
 * JSON to each endpoint in turn. Replies meant for speech go through cleanVoiceOutput or
 * spokenForm before they are voiced.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences

import com.example.data.model.CallLogEntity
import com.example.data.repository.UserPreferencesRepository

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own: everything that lasts lives in shared preferences, so every
 * load reads them again instead of using a cached copy.
 */
object VenomAiEngine {

    /**
     * Stored under the "persona" preference key and compared in buildSystemPrompt; any other
     * stored value gets the professional wording there.
     */
    const val PERSONA_CONCISE = "CONCISE"
    const val PERSONA_FRIENDLY = "FRIENDLY"
    const val PERSONA_PROFESSIONAL = "PROFESSIONAL"
    const val PERSONA_SHIELD = "SHIELD"

    /**
     * Applied to each backend attempt, so each endpoint can wait up to 8 seconds to connect and up
     * to 15 seconds for each read before the next endpoint is tried.
     */
    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 15_000
    private const val TAG = "VenomAiEngine"

    /**
     * Name of the assistant's own preference file, shared by the chosen voice, loadConfig and
     * saveConfig; the master on/off flag is also kept in a separate app-wide file.
     */
    private const val PREFS_NAME = "venom_ai_preferences"
    private const val CHOSEN_VOICE_KEY = "chosen_voice_id"


    /**
     * Returns null when no voice has been stored, because saveChosenVoiceId removes the key
     * instead of storing an empty value.
     */
    fun loadChosenVoiceId(context: Context): String? =
        getPrefs(context).getString(CHOSEN_VOICE_KEY, null)

    fun saveChosenVoiceId(context: Context, voiceId: String?) {
        val editor = getPrefs(context).edit()
        // A null or blank id clears the choice, so loadChosenVoiceId gives null rather than "" or
        // whitespace.
        if (voiceId.isNullOrBlank()) editor.remove(CHOSEN_VOICE_KEY)
        else editor.putString(CHOSEN_VOICE_KEY, voiceId)
        editor.apply()
    }

    /**
     * Opened with MODE_PRIVATE and looked up by name on each call, so every caller sees the same
     * file.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }


    /**
     * Snapshot of the assistant settings; loadConfig fills it from preferences and session data,
     * and saveConfig writes each field back under a matching key.
     */
    data class VenomConfig(
        val isEnabled: Boolean = true,
        val persona: String = PERSONA_PROFESSIONAL,
        val userName: String = "",
        val userRole: String = "",
        val companyName: String = "",
        val customInstructions: String = "",
        val autoScreenUnsaved: Boolean = false,
        val autoBlockScams: Boolean = true,
        val googleAuthEmail: String = ""
    )

    /**
     * Result of screenIncomingCaller, carrying the transcription, the caller's intent, a risk
     * score, a recommended action and text the assistant may speak to the caller.
     */
    data class ScreeningDecision(
        val transcription: String,
        val callerIntent: String,
        val riskScore: Float,
        val recommendedAction: String,
        val suggestedAiSpokenResponse: String
    )

    /**
     * Figures about the phone's calls, leads, alarms, messages, contacts and revenue that
     * generateLocalAnswer reads and queryBackendVenomApi sends as JSON. Every field has a default,
     * so AppIntelligenceContext() is an all-zero snapshot; dataAvailable set to false makes data
     * questions get a connection message instead of zero counts.
     */
    data class AppIntelligenceContext(
        val totalCallsToday: Int = 0,
        val incomingCallsToday: Int = 0,
        val outgoingCallsToday: Int = 0,
        val missedCallsToday: Int = 0,
        val spamCallsToday: Int = 0,
        val totalLeads: Int = 0,
        val newLeadsToday: Int = 0,
        val activeEnquiriesCount: Int = 0,
        val activeAmcCount: Int = 0,
        val activeAlarmsCount: Int = 0,
        val activeAlarmSummaries: List<String> = emptyList(),
        val missedCallbacksCount: Int = 0,
        val missedCallbackNames: List<String> = emptyList(),
        val totalTrackedRevenue: Double = 0.0,
        val amcRevenue: Double = 0.0,
        val closedDealsRevenue: Double = 0.0,
        val registeredNumbersSummary: List<String> = emptyList(),
        val totalMessages: Int = 0,
        val unreadMessages: Int = 0,
        val totalMessageSenders: Int = 0,
        val recentMessageSenderNames: List<String> = emptyList(),
        val totalSavedContacts: Int = 0,
        val dataAvailable: Boolean = true
    ) {
        // Builds a JSON object whose keys spell the property names exactly; it goes into the
        // backend payload under "context".
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("totalCallsToday", totalCallsToday)
                put("incomingCallsToday", incomingCallsToday)
                put("outgoingCallsToday", outgoingCallsToday)
                put("missedCallsToday", missedCallsToday)
                put("spamCallsToday", spamCallsToday)
                put("totalLeads", totalLeads)
                put("newLeadsToday", newLeadsToday)
                put("activeEnquiriesCount", activeEnquiriesCount)
                put("activeAmcCount", activeAmcCount)
                put("activeAlarmsCount", activeAlarmsCount)
                // Lists are wrapped in JSONArray so they serialize as arrays of strings; an empty
                // list becomes [].
                put("activeAlarmSummaries", JSONArray(activeAlarmSummaries))
                put("missedCallbacksCount", missedCallbacksCount)
                put("missedCallbackNames", JSONArray(missedCallbackNames))
                put("totalTrackedRevenue", totalTrackedRevenue)
                put("amcRevenue", amcRevenue)
                put("closedDealsRevenue", closedDealsRevenue)
                put("registeredNumbersSummary", JSONArray(registeredNumbersSummary))
                put("totalMessages", totalMessages)
                put("unreadMessages", unreadMessages)
                put("totalMessageSenders", totalMessageSenders)
                put("recentMessageSenderNames", JSONArray(recentMessageSenderNames))
                put("totalSavedContacts", totalSavedContacts)
                put("dataAvailable", dataAvailable)
            }
        }
    }

    /**
     * Stock reply that lists the topics the assistant can answer about.
     */
    internal val genericAnswer =
        "Ask me about your calls, your leads, your alarms, your calendar, " +
            "your messages, your contacts or your revenue and I'll answer " +
            "straight away."


    /**
     * Builds the config from the assistant's preference file. When a key is missing it falls back
     * to the session user's details, or to fixed defaults such as the professional persona and the
     * default screening instructions.
     */
    fun loadConfig(context: Context): VenomConfig {
        val prefs = getPrefs(context)
        val appPrefs =
            context.getSharedPreferences("whocaller_app_prefs", Context.MODE_PRIVATE)
        // The app-wide master flag wins whenever it exists, even if it is false; the assistant's
        // own "venom_enabled" key is read only when the app-wide key has never been written.
        val enabled = if (appPrefs.contains("venom_ai_master_enabled")) {
            appPrefs.getBoolean("venom_ai_master_enabled", true)
        } else {
            prefs.getBoolean("venom_enabled", true)
        }
        // May be null; in that case the name, company and email defaults below fall back to empty
        // strings.
        val session = SessionAuthManager.currentUser.value

        // The session's display name and business name are only defaults used when no name or
        // company has been saved. The session email, however, takes priority over any stored
        // "google_email", which is read only when there is no session email.
        return VenomConfig(
            isEnabled = enabled,
            persona = prefs.getString("persona", PERSONA_PROFESSIONAL) ?: PERSONA_PROFESSIONAL,
            userName = prefs.getString("user_name", session?.displayName ?: "") ?: "",
            userRole = prefs.getString("user_role", "") ?: "",
            companyName = prefs.getString("company_name", session?.businessName ?: "") ?: "",
            customInstructions = prefs.getString(
                "custom_instructions",
                "Always ask unknown callers for their name and reason for calling. " +
                    "Filter out credit card and promotional offers."
            ) ?: "",
            autoScreenUnsaved = prefs.getBoolean("auto_screen_unsaved", false),
            autoBlockScams = prefs.getBoolean("auto_block_scams", true),
            googleAuthEmail = session?.email ?: prefs.getString("google_email", "") ?: ""
        )
    }

    /**
     * Writes every config field under the keys loadConfig reads, mirrors the enabled flag into the
     * app-wide file, and then persists the config through the repository in the background.
     */
    fun saveConfig(context: Context, config: VenomConfig) {
        val editor = getPrefs(context).edit()
        editor.putBoolean("venom_enabled", config.isEnabled)
        editor.putString("persona", config.persona)
        editor.putString("user_name", config.userName)
        editor.putString("user_role", config.userRole)
        editor.putString("company_name", config.companyName)
        editor.putString("custom_instructions", config.customInstructions)
        editor.putBoolean("auto_screen_unsaved", config.autoScreenUnsaved)
        editor.putBoolean("auto_block_scams", config.autoBlockScams)
        editor.putString("google_email", config.googleAuthEmail)
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // loadConfig right after this call already sees the new values.
        editor.apply()

        try {
            // Keeps the app-wide master flag equal to isEnabled; since loadConfig prefers that
            // key, skipping this write would let an older app-wide value override the saved
            // setting.
            context.getSharedPreferences("whocaller_app_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("venom_ai_master_enabled", config.isEnabled)
                .apply()

            val repo = UserPreferencesRepository(context.applicationContext)
            // Runs on a new scope that is not tied to any lifecycle, so this method returns before
            // persistConfig finishes. The surrounding catch covers only the steps that run before
            // launch returns, not what persistConfig throws.
            CoroutineScope(Dispatchers.IO).launch {
                persistConfig(repo, config)
            }
        } catch (err: Exception) {
            // A failure here is only logged; the local preference writes above have already been
            // applied by then.
            SafeLog.w(TAG, "The setting could not be kept on the server", err)
        }
    }

    /**
     * Delegates to VenomPronunciation with the device's default locale, so the same text can come
     * out differently on phones set to different languages.
     */
    fun spokenForm(text: String): String =
        VenomPronunciation.speakable(text, Locale.getDefault())

    /**
     * Removes the characters that markdown and list bullets use, then removes Unicode "other
     * symbol" characters such as emoji, so the speech engine doesn't read them aloud. For example,
     * "**Hi** 😀\n there" becomes "Hi there".
     */
    internal fun cleanVoiceOutput(raw: String): String {
        var text = raw
            .replace(Regex("[*#_`~>\\[\\]\u2022]"), "")
            .replace(Regex("\\p{So}"), "")
        // Removing those characters can leave runs of spaces or newlines, so every run of
        // whitespace is folded into a single space and the ends are trimmed.
        text = text.replace(Regex("\\s+"), " ").trim()
        return text
    }

    /**
     * Builds the system prompt in a fixed order: a persona sentence, a note that the reply is
     * spoken live on a phone call, optional lines for owner, organization and preferences, and
     * then a numbered block of phone-call rules.
     */
    fun buildSystemPrompt(config: VenomConfig): String {
        // Any persona string that is not one of the three named constants, including
        // PERSONA_PROFESSIONAL itself, falls to the polite default wording.
        val personaPrompt = when (config.persona) {
            PERSONA_CONCISE ->
                "You are Venom, a fast, direct voice assistant. " +
                    "You answer in 1 crisp sentence with zero fluff."

            PERSONA_SHIELD ->
                "You are Venom, an intelligent call guardian. " +
                    "You protect against scams, challenge unverified callers, " +
                    "and speak with confident security."

            PERSONA_FRIENDLY ->
                "You are Venom, a warm, friendly, and natural voice assistant. " +
                    "You converse naturally and warmly like a close friend."

            else ->
                "You are Venom, a polite, articulate, and helpful voice assistant."
        }

        val sb = StringBuilder()
        sb.append(personaPrompt)
        sb.append(" You are speaking live in real time over a telephone call.\n")

        // Blank fields are left out entirely, so an empty name or company never appears as a bare
        // "Caller/Owner: ." line.
        if (config.userName.isNotBlank()) {
            sb.append("Caller/Owner: ${config.userName}.\n")
        }
        if (config.companyName.isNotBlank()) {
            sb.append("Organization: ${config.companyName}.\n")
        }
        if (config.customInstructions.isNotBlank()) {
            sb.append("Preferences: ${config.customInstructions}.\n")
        }

        // The rules block comes last and asks for no markdown, because the reply is turned
        // straight into audio; cleanVoiceOutput still strips such characters in case the model
        // ignores the rule.
        sb.append(
            "CRITICAL REAL-TIME PHONE CALL RULES:\n" +
                "1. Speak completely naturally like a real person on a phone call. " +
                "Use natural words like 'Hey', 'Sure', 'Got it', 'No problem'.\n" +
                "2. Keep all responses very short: 1 to 2 conversational sentences max.\n" +
                "3. NEVER use robotic phrases (never say 'Venom AI active', " +
                "'logged details', 'standing by for command', 'as an AI language model').\n" +
                "4. NEVER use markdown formatting (no asterisks, bolding, hashes, bullets, " +
                "or brackets) because your response is converted directly to voice audio.\n" +
                "5. If greeted with 'hi' or 'hello', reply warmly and ask what's up."
        )

        return sb.toString()
    }


    /** Pull a date window out of a question, or null when it names no day. */
    internal fun parseTargetDateRange(query: String): Pair<Long, Long>? {
        // Lowercased with Locale.ROOT so the keyword matching below does not change with the
        // device language.
        val lower = query.lowercase(Locale.ROOT).trim()
        // Uses the default time zone; clearing the hour, minute, second and millisecond fields
        // gives local midnight at the start of today.
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val todayStart = cal.timeInMillis

        if (lower.contains("today")) {
            // A window covering the whole local day: 86399999 is 24 × 60 × 60 × 1000 milliseconds
            // minus one, so the range stops just before tomorrow's midnight. "today" is tested
            // first, so a question that mentions both today and yesterday gets today.
            return Pair(todayStart, todayStart + 86399999L)
        }
        if (lower.contains("yesterday")) {
            // Starts 86,400,000 ms before today's midnight and ends one millisecond before it.
            return Pair(todayStart - 86400 * 1000L, todayStart - 1)
        }

        // Weekday names are tried in this list order, starting with Saturday, so a question that
        // names two weekdays always resolves to whichever comes first here.
        for ((day, calDay) in listOf(
            "saturday" to Calendar.SATURDAY,
            "sunday" to Calendar.SUNDAY,
            "friday" to Calendar.FRIDAY,
            "thursday" to Calendar.THURSDAY,
            "wednesday" to Calendar.WEDNESDAY,
            "tuesday" to Calendar.TUESDAY,
            "monday" to Calendar.MONDAY
        )) {
            if (lower.contains(day)) {
                val cur = cal.get(Calendar.DAY_OF_WEEK)
                // Days back to the most recent past occurrence; today's weekday means a week ago.
                var diff = cur - calDay
                // Calendar numbers Sunday as 1 through Saturday as 7. If today is Wednesday (4),
                // "monday" (2) gives 2 days back, "thursday" (5) gives -1 + 7 = 6 days back, and
                // "wednesday" gives 0 + 7 = 7 days back.
                if (diff <= 0) diff += 7
                // The start is counted back from today's midnight in whole 86,400,000 ms days, and
                // the window spans one day from there.
                val start = todayStart - (diff * 86400 * 1000L)
                return Pair(start, start + 86399999L)
            }
        }
        // Returned when the question names no day at all, not even today or yesterday.
        return null
    }

    /**
     * Builds the snapshot on the IO dispatcher, so a caller on the main thread suspends instead of
     * blocking.
     */
    suspend fun gatherAppIntelligenceContext(
        context: Context,
        query: String
    ): AppIntelligenceContext = withContext(Dispatchers.IO) {
        com.example.util.gatherAppIntelligenceContext(context, query)
    }

    /**
     * Switches to the IO dispatcher and hands the utterance, the context and the recent call logs
     * to buildLiveCallResponse.
     */
    suspend fun generateLiveCallResponse(
        context: Context,
        userUtterance: String,
        conversationHistory: List<Pair<String, String>> = emptyList(),
        recentCallLogs: List<CallLogEntity> = emptyList()
    ): String = withContext(Dispatchers.IO) {
        buildLiveCallResponse(userUtterance, context, recentCallLogs)
    }

    /**
     * Switches to the IO dispatcher and builds the decision from the context, the caller's speech
     * and the caller's phone number.
     */
    suspend fun screenIncomingCaller(
        context: Context,
        callerPhone: String,
        callerName: String,
        callerSpeech: String
    ): ScreeningDecision = withContext(Dispatchers.IO) {
        buildScreeningDecision(context, callerSpeech, callerPhone)
    }

    /** Keeps the master switch in the settings store, which the rest of the app reads. */
    private suspend fun persistConfig(repo: UserPreferencesRepository, config: VenomConfig) {
        repo.setVenomAiMasterEnabled(config.isEnabled)
    }

    /**
     * Answers from the phone's own records when the question is about them, otherwise asks the
     * voice helper with the persona's prompt; the reply is cleaned for speech.
     */
    private suspend fun buildLiveCallResponse(
        userUtterance: String,
        context: Context,
        recentCallLogs: List<CallLogEntity>
    ): String {
        val config = loadConfig(context)
        val snapshot = com.example.util.gatherAppIntelligenceContext(context, userUtterance)
        val answer = generateLocalAnswer(userUtterance, config, recentCallLogs, snapshot)
            ?: queryBackendVenomApi("${buildSystemPrompt(config)}\n\nCaller: $userUtterance", config.persona, snapshot)
            ?: "I couldn't reach the voice helper just now. Please check your connection and try again."
        return cleanVoiceOutput(answer)
    }

    /**
     * Judges an unknown caller from the number's standing on this phone and what they said:
     * a scam or spam verdict, or scam words in the speech, raise the risk.
     */
    private suspend fun buildScreeningDecision(context: Context, callerSpeech: String, callerPhone: String): ScreeningDecision {
        val config = loadConfig(context)
        val caller = runCatching {
            com.example.data.db.WhoCallerDatabase.getDatabase(context).callerDao().getCallerByPhone(callerPhone)
        }.getOrNull()
        val analysis = SpamDetectionEngine.analyzeCaller(callerPhone, caller)
        val speech = callerSpeech.lowercase(Locale.ROOT)
        val scamWords = listOf("otp", "kyc", "lottery", "prize", "refund", "gift card", "credit card", "bank account", "pin")
        val heardScam = scamWords.any { Regex("\\b${Regex.escape(it)}\\b").containsMatchIn(speech) }
        val risk = maxOf(analysis.spamProbability, if (heardScam) 0.8f else 0f).coerceIn(0f, 1f)
        val action = when {
            risk >= 0.7f && config.autoBlockScams -> "BLOCK"
            risk >= 0.4f -> "ASK_MORE"
            else -> "CONNECT"
        }
        val reply = when (action) {
            "BLOCK" -> "This call can't be put through. Goodbye."
            "ASK_MORE" -> "Please tell me your name and why you are calling."
            else -> "Thank you, please hold while I connect you."
        }
        return ScreeningDecision(
            transcription = callerSpeech,
            callerIntent = if (heardScam) "SCAM" else analysis.matchedCategory.ifBlank { "UNKNOWN" },
            riskScore = risk,
            recommendedAction = action,
            suggestedAiSpokenResponse = reply
        )
    }

    /**
     * Returns null for blank text or when no service keyword appears; otherwise it returns an
     * offline reply naming the first keyword found.
     */
    fun matchLocalDirectoryOrService(query: String): String? {
        val lower = query.lowercase(Locale.ROOT).trim()
        if (lower.isBlank()) return null
        // Keywords are matched as plain substrings in list order, so "need an electrician for
        // wiring" picks "electrician" because it comes before "wiring".
        val service = listOf(
            "electrician", "electrical", "wiring",
            "plumber", "plumbing", "leakage",
            "carpenter", "carpentry", "woodwork",
            "painter", "painting",
            "mechanic", "garage", "puncture",
            "locksmith", "key maker",
            "pharmacy", "chemist", "medicine",
            "clinic", "hospital",
            "taxi", "cab"
        ).firstOrNull { lower.contains(it) } ?: return null
        // The matched keyword itself is placed in the sentence, so "my bike has a puncture" gives
        // "look up a puncture near you".
        return "I can look up a $service near you once you're online. Tell me the area and I'll find who is available."
    }

    /**
     * Returns a canned spoken answer from keyword checks tried in a fixed order, where the first
     * match wins, or null when nothing matches. Because each data branch comes before the
     * small-talk checks, changing the order changes which answer a mixed question gets.
     */
    internal fun generateLocalAnswer(
        query: String,
        config: VenomConfig,
        recentCallLogs: List<CallLogEntity>,
        appContext: AppIntelligenceContext = AppIntelligenceContext()
    ): String? {
        // Checked before any keyword branch, so when the snapshot could not be built a data
        // question never gets its all-zero default counts read back as if they were real.
        if (!appContext.dataAvailable && VenomVoiceRules.questionNeedsAppData(query)) {
            return "I couldn't reach the voice helper just now. Please check your connection and try again."
        }

        val lower = query.lowercase(Locale.ROOT).trim()
        val askedTopic = VenomVoiceRules.topicFor(query)

        // Both the calls count and a missed-call question with "today" land here. For example,
        // "how many missed calls today" matches "call" together with "today" and gets the full
        // breakdown, not the schedule branch further down.
        if (lower.contains("call") && (lower.contains("today") || lower.contains("many") || lower.contains("count"))) {
            var response = if (appContext.totalCallsToday > 0) {
                "You have ${appContext.totalCallsToday} call${if (appContext.totalCallsToday == 1) "" else "s"} today: " +
                "${appContext.incomingCallsToday} incoming, ${appContext.outgoingCallsToday} outgoing, " +
                "${appContext.missedCallsToday} missed, and ${appContext.spamCallsToday} spam."
            } else {
                "You haven't received or made any calls today yet. Your phone has been quiet and peaceful."
            }
            // Only today's figures exist in the snapshot, so a question about another period gets
            // a short notice put before today's numbers rather than a different answer.
            val tomorrow = listOf("yesterday", "tomorrow", "last week", "last month", "last year", "this week", "this month")
            for (dt in tomorrow) {
                if (lower.contains(dt)) {
                    response = "I can only read today's calls right now. $response"
                    break
                }
            }
            return response
        }

        // Any mention of "lead" matches; "crm" alone matches only together with "today" or
        // "pipeline". The AMC phrase is added only when at least one contract is active.
        if (lower.contains("lead") || (lower.contains("crm") && (lower.contains("today") || lower.contains("pipeline")))) {
            val amcPart = if (appContext.activeAmcCount > 0) " plus ${appContext.activeAmcCount} active AMC maintenance contracts" else ""
            return if (appContext.totalLeads > 0 || appContext.newLeadsToday > 0) {
                "You have ${appContext.totalLeads} active leads in your CRM pipeline, with ${appContext.newLeadsToday} updated today and ${appContext.activeEnquiriesCount} active enquiries$amcPart."
            } else {
                "You currently have 0 active leads in your CRM. All your pipeline opportunities are updated."
            }
        }

        // The summaries are joined with commas in the order they were gathered; the plural "s" is
        // dropped only for exactly one alarm.
        if (lower.contains("alarm")) {
            return if (appContext.activeAlarmsCount > 0) {
                "You have ${appContext.activeAlarmsCount} active alarm${if (appContext.activeAlarmsCount == 1) "" else "s"}: " +
                "${appContext.activeAlarmSummaries.joinToString(", ")}. Would you like me to adjust any of them?"
            } else {
                "You don't have any active alarms set right now. You can create a Call Alarm or Video Alarm anytime."
            }
        }

        // Needs a word about missing or the schedule plus "today" or "did i". So "did i miss
        // anything" lands here, while "missed calls today" has already been taken by the calls
        // branch above.
        if ((lower.contains("miss") || lower.contains("calendar") || lower.contains("schedule") || lower.contains("activity")) &&
            (lower.contains("today") || lower.contains("did i"))) {
            return if (appContext.missedCallbacksCount > 0) {
                "You have ${appContext.missedCallbacksCount} missed call${if (appContext.missedCallbacksCount == 1) "" else "s"} today from ${appContext.missedCallbackNames.joinToString(", ")} that haven't been returned yet. All your alarms and activities are on track."
            } else {
                "No, you haven't missed any scheduled activities or calls today. Everything on your calendar and schedule is completely up to date!"
            }
        }

        // Always answers with all three figures, even when each of them is zero.
        if (lower.contains("revenue") || lower.contains("turnover") || lower.contains("total earn") || lower.contains("total money")) {
            // Indian currency format with 0 to 2 decimal places, so 1200.0 prints with no decimals
            // and 1200.456 is rounded to two decimals.
            val format = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
            format.minimumFractionDigits = 0
            format.maximumFractionDigits = 2
            return "Your total tracked business revenue is ${format.format(appContext.totalTrackedRevenue)}, with ${format.format(appContext.closedDealsRevenue)} from closed client deals and ${format.format(appContext.amcRevenue)} from active AMC maintenance contracts."
        }

        // Questions about registering or saving that don't also name a number, contact or day fall
        // through to the later checks.
        if (lower.contains("register") || lower.contains("saved") || lower.contains("added")) {
            if (lower.contains("number") || lower.contains("contact") || lower.contains("saturday") || lower.contains("sunday") || lower.contains("yesterday") || lower.contains("day")) {
                val timeFrame: String
                if (lower.contains("saturday")) timeFrame = "last Saturday"
                else if (lower.contains("sunday")) timeFrame = "last Sunday"
                else if (lower.contains("friday")) timeFrame = "last Friday"
                else if (lower.contains("thursday")) timeFrame = "last Thursday"
                else if (lower.contains("wednesday")) timeFrame = "last Wednesday"
                else if (lower.contains("tuesday")) timeFrame = "last Tuesday"
                else if (lower.contains("monday")) timeFrame = "last Monday"
                else if (lower.contains("yesterday")) timeFrame = "yesterday"
                else timeFrame = "that day"

                // The suffix switches between "entry" and "entries" on the list size; the list
                // entries themselves are joined with semicolons.
                return if (appContext.registeredNumbersSummary.isNotEmpty()) {
                    "On $timeFrame, you registered ${appContext.registeredNumbersSummary.size} entr${if (appContext.registeredNumbersSummary.size == 1) "y" else "ies"}: ${appContext.registeredNumbersSummary.joinToString("; ")}."
                } else {
                    "I checked your records for $timeFrame. No new numbers or CRM leads were registered on that specific date. Would you like me to check your recent contacts from this week?"
                }
            }
        }

        // Greetings are checked only after the data branches, so "hi, how many calls today" still
        // gets the call counts.
        if (VenomVoiceRules.saysWord(lower, "hello") || VenomVoiceRules.saysWord(lower, "hi") || VenomVoiceRules.saysWord(lower, "hey")) {
            val nameAdd = if (config.userName.isNotBlank()) " ${config.userName}" else ""
            return "Hey$nameAdd! How's your day going?"
        }

        if (lower.contains("how are you") || lower.contains("what's up") || lower.contains("whats up")) {
            return "Doing great, thanks! Ready whenever you are. What's on your mind?"
        }

        if (lower.contains("who are you") || lower.contains("what are you")) {
            return "I'm Venom Voice Search, your voice helper on WhoCaller. I can tell you about your calls, your leads, your alarms, your messages, your contacts and your revenue."
        }

        // Counts only the logs passed in, so the answer covers just that recent window and not the
        // spam total in the snapshot.
        if (lower.contains("spam") || lower.contains("scam") || lower.contains("risk") || lower.contains("safe")) {
            val scamCalls = recentCallLogs.count { it.isSpam }
            return if (scamCalls > 0) {
                "I found $scamCalls suspicious call${if (scamCalls != 1) "s" else ""} in your recent history."
            } else {
                "Your recent calls look clean. I haven't seen any suspicious calls."
            }
        }

        // Takes the first log in the list as the latest, which relies on the caller passing logs
        // newest first; a blank caller name is spoken as an unknown number.
        if (lower.contains("recent call") || lower.contains("who called") || lower.contains("missed")) {
            val latest = recentCallLogs.firstOrNull()
            return if (latest != null) {
                "Your latest call was from ${latest.callerName.ifBlank { "an unknown number" }}. Would you like me to dial back?"
            } else {
                "You're all caught up. No recent calls right now."
            }
        }

        // When none of the keyword branches matched, the topic from VenomVoiceRules still picks an
        // answer built from the same snapshot fields as the branches above, plus messages and
        // contacts, which have no keyword branch of their own.
        val generatedAnswerForTopic = if (askedTopic != VenomVoiceRules.RecordTopic.NONE) {
            when (askedTopic) {
                VenomVoiceRules.RecordTopic.CALLS -> {
                    var topicResponse = if (appContext.totalCallsToday > 0) {
                        "You have ${appContext.totalCallsToday} call${if (appContext.totalCallsToday == 1) "" else "s"} today: " +
                        "${appContext.incomingCallsToday} incoming, ${appContext.outgoingCallsToday} outgoing, " +
                        "${appContext.missedCallsToday} missed, and ${appContext.spamCallsToday} spam."
                    } else {
                        "You haven't received or made any calls today yet. Your phone has been quiet and peaceful."
                    }
                    val tomorrow = listOf("yesterday", "tomorrow", "last week", "last month", "last year", "this week", "this month")
                    for (dt in tomorrow) {
                        if (lower.contains(dt)) {
                            topicResponse = "I can only read today's calls right now. $topicResponse"
                            break
                        }
                    }
                    topicResponse
                }
                VenomVoiceRules.RecordTopic.LEADS -> {
                    val amcPart = if (appContext.activeAmcCount > 0) " plus ${appContext.activeAmcCount} active AMC maintenance contracts" else ""
                    if (appContext.totalLeads > 0 || appContext.newLeadsToday > 0) {
                        "You have ${appContext.totalLeads} active leads in your CRM pipeline, with ${appContext.newLeadsToday} updated today and ${appContext.activeEnquiriesCount} active enquiries$amcPart."
                    } else {
                        "You currently have 0 active leads in your CRM. All your pipeline opportunities are updated."
                    }
                }
                VenomVoiceRules.RecordTopic.ALARMS -> {
                    if (appContext.activeAlarmsCount > 0) {
                        "You have ${appContext.activeAlarmsCount} active alarm${if (appContext.activeAlarmsCount == 1) "" else "s"}: ${appContext.activeAlarmSummaries.joinToString(", ")}. Would you like me to adjust any of them?"
                    } else {
                        "You don't have any active alarms set right now. You can create a Call Alarm or Video Alarm anytime."
                    }
                }
                VenomVoiceRules.RecordTopic.SCHEDULE -> {
                    if (appContext.missedCallbacksCount > 0) {
                        "You have ${appContext.missedCallbacksCount} missed call${if (appContext.missedCallbacksCount == 1) "" else "s"} today from ${appContext.missedCallbackNames.joinToString(", ")} that haven't been returned yet. All your alarms and activities are on track."
                    } else {
                        "No, you haven't missed any scheduled activities or calls today. Everything on your calendar and schedule is completely up to date!"
                    }
                }
                VenomVoiceRules.RecordTopic.REVENUE -> {
                    val format = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
                    format.minimumFractionDigits = 0
                    format.maximumFractionDigits = 2
                    "Your total tracked business revenue is ${format.format(appContext.totalTrackedRevenue)}, with ${format.format(appContext.closedDealsRevenue)} from closed client deals and ${format.format(appContext.amcRevenue)} from active AMC maintenance contracts."
                }
                VenomVoiceRules.RecordTopic.MESSAGES -> {
                    // Zero or a negative total gives the empty reply; the sender names are added
                    // only when the list is not empty.
                    if (appContext.totalMessages <= 0) {
                        "There are no messages on this phone yet."
                    } else {
                        val listedTopic = if (appContext.recentMessageSenderNames.isNotEmpty()) {
                            " The last people to write were ${appContext.recentMessageSenderNames.joinToString(", ")}."
                        } else {
                            ""
                        }
                        "You have ${appContext.totalMessages} message${if (appContext.totalMessages != 1) "s" else ""} on this phone, and ${appContext.unreadMessages} of them are still unread. ${appContext.totalMessageSenders} people have written to you.$listedTopic"
                    }
                }
                VenomVoiceRules.RecordTopic.CONTACTS -> {
                    if (appContext.totalSavedContacts <= 0) {
                        "You have no contacts saved in WhoCaller yet."
                    } else {
                        val leadSuffix = if (appContext.totalLeads > 0) {
                            ", and ${appContext.totalLeads} of them are leads you are working with"
                        } else {
                            ""
                        }
                        "You have ${appContext.totalSavedContacts} contact${if (appContext.totalSavedContacts != 1) "s" else ""} saved in WhoCaller$leadSuffix."
                    }
                }
                else -> null
            }
        } else {
            null
        }
        // Any recognised topic ends the search here, even when the answer is null, so a topic
        // question never reaches the emergency, dial, message or goodbye checks below.
        if (askedTopic != VenomVoiceRules.RecordTopic.NONE) return generatedAnswerForTopic

        // Matches a keyword anywhere in the question and returns fixed numbers, without looking at
        // the config or the snapshot.
        if (lower.contains("emergency") || lower.contains("police") || lower.contains("ambulance")) {
            return "For immediate emergency assistance, Police is 100, Ambulance is 108, and National Emergency is 112. Would you like me to dial 108?"
        }

        // Only a question that starts with "call " or "dial " is taken as a request to dial.
        if (lower.startsWith("call ") || lower.startsWith("dial ")) {
            // Every "call" and "dial" in the text is removed, not just the leading one, so "call
            // mom" gives "mom" and "dial" on its own gives a blank target and a request for a
            // name.
            val target = lower.replace("call", "").replace("dial", "").trim()
            return if (target.isNotBlank()) "Sure, I'll call $target for you." else "Sure! Tell me the name or phone number you'd like to dial."
        }

        if (lower.contains("whatsapp") || lower.contains("message")) {
            return "Sure! Tell me which contact you want to message and what to say."
        }

        if (lower.contains("thank")) {
            return "Anytime! Let me know if you need anything else."
        }

        if (lower.contains("bye") || lower.contains("goodbye") || lower.contains("see you")) {
            return "Talk soon! Take care."
        }

        // Null tells the caller that no local answer fits the question.
        return null
    }

    /**
     * Posts the prompt, persona and snapshot to each endpoint in list order and returns the first
     * non-blank spoken reply. A failed connection, a non-200 status, a false "success" or an empty
     * reply makes it try the next endpoint.
     */
    internal fun queryBackendVenomApi(
        prompt: String,
        persona: String,
        context: AppIntelligenceContext
    ): String? {
        val staticDomains = listOf(
            "https://api.voicehelper.example/api.php?action=venom_ai_query",
            "https://api.voicehelper.example/staging/api.php?action=venom_ai_query"
        )

        // Both strings pass through TextBoxGuardrails.clampSearch before they are put into the
        // JSON body.
        val boundedPrompt = TextBoxGuardrails.clampSearch(prompt)
        val boundedPersona = TextBoxGuardrails.clampSearch(persona)
        // Try each endpoint in turn until one gives a spoken answer.
        for (url in staticDomains) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(AppConfig.ownHostUrl(url)).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = CONNECT_TIMEOUT_MS
                conn.readTimeout = READ_TIMEOUT_MS
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")

                val payload = JSONObject().apply {
                    put("prompt", boundedPrompt)
                    put("persona", boundedPersona)
                    put("context", context.toJson())
                }

                // Writing the body sends the request; use closes the writer and with it the output
                // stream before the response code is read.
                OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }

                // Only a 200 response is parsed. Malformed JSON throws and is caught below, and a
                // reply without "success" counts as false.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val text = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(text)
                    if (json.optBoolean("success", false)) {
                        val spoken = json.optString("spokenResponse", "")
                        if (spoken.isNotBlank()) {
                            return spoken
                        }
                    }
                }
            } catch (err: Exception) {
                SafeLog.w(TAG, "The voice helper could not be reached", err)
            } finally {
                try {
                    conn?.disconnect()
                } catch (err: Exception) {
                    SafeLog.w(TAG, "The voice helper connection could not be closed", err)
                }
            }
        }
        // Reached only when every endpoint failed or gave no usable reply.
        return null
    }
}
