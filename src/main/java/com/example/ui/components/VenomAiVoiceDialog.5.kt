/*
 * Routes one chat or voice query to a reply and, for call commands, to a dial action. The query is
 * echoed into the message list at once, then a background coroutine tries, in order, a direct
 * number, a phonebook name, a recorded-topic request, a fixed set of keyword answers and finally
 * the AI engine. All shared Compose state is passed in as MutableState and is written back on the
 * main dispatcher. Each path ends in exactly one reply helper, and a call path ends the coroutine
 * before the general answer is built.
 */
package com.example.ui.components

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.util.SafeLog
import com.example.util.VenomAiEngine
import com.example.util.VenomVoiceRules
import com.example.util.VenomVoiceSelection
import com.example.util.VoiceCallingHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar

/**
 * Used only to spot call commands: a query counts if it equals a keyword or starts with one
 * followed by a space.
 */
private val TOPIC_KEYWORDS = listOf("call", "dial", "ring", "phone", "connect")

/**
 * Canned answers for the keyword branches below; they are returned as they are, with no engine
 * call.
 */
private val SCREENING_REPLY =
    "\uD83C\uDF99\uFE0F Venom Live Screening is standing by. " +
        "When an unknown call rings, tap '\u26A1 Venom AI' and it will answer, " +
        "write down what was said, and keep the spam out."

private const val WHATSAPP_REPLY_TEMPLATE =
    "\uD83D\uDCAC Here is a reply you can send: 'Hello! I am currently unavailable on voice. " +
        "Please leave your message and I will get back to you shortly.'"

private const val ACTIVATE_REPLY =
    "\u26A1 Venom AI is on and ready. It answers unknown callers, writes down " +
        "what they said, and keeps spam away from you."

// Handles a typed or spoken query: records the user's message, decides whether it is a direct call,
// a phonebook lookup, a call-log question or a general request, and posts the reply.
private fun processAiQuery(
    messages: MutableState<List<VenomChatMessage>>,
    scope: CoroutineScope,
    inputText: MutableState<String>,
    isAiThinking: MutableState<Boolean>,
    onDirectCall: ((number: String, name: String?) -> Unit)?,
    context: Context,
    recentCallLogs: List<CallLogEntity>,
    afterSpeech: AfterSpeech,
    textToSpeech: MutableState<TextToSpeech?>,
    voice: MutableState<VoiceScreenState>,
    lastVoiceRoute: MutableState<VenomVoiceSelection.Route?>,
    voiceIsOnline: MutableState<Boolean>,
    isSpeaking: MutableState<Boolean>,
    query: String,
) {
    // A blank query returns before anything is echoed, so no message is posted and the thinking
    // flag is left as it was.
    if (query.isBlank()) return

    val cleanQuery = query.trim()
    // These writes happen on the caller's thread before the launch, so the user's line appears at
    // once and is already in the list when the history is read below.
    messages.value = messages.value + VenomChatMessage(text = cleanQuery, sender = "USER")
    inputText.value = ""
    isAiThinking.value = true

    // Run the lookups and the AI request off the main thread
    scope.launch(Dispatchers.Default) {
        // ── CALLING-SPECIFIC INTERCEPTOR ──
        val command = cleanQuery.lowercase()
        val topic = VenomVoiceRules.topicFor(cleanQuery)
        // Because && binds tighter than ||, a leading or whole-word keyword always counts, while a
        // keyword in mid-sentence counts only when no record topic was found. For example, "call
        // mom" matches, and "please call mom now" matches only if topicFor returns NONE.
        val isCallCommand = TOPIC_KEYWORDS.any { command == it || command.startsWith("$it ") } ||
            TOPIC_KEYWORDS.any { command.contains(" $it ") } && topic == VenomVoiceRules.RecordTopic.NONE
        if (onDirectCall != null && isCallCommand) {
            val spokenContent = VoiceCallingHelper.normalizeSpokenQuery(cleanQuery)
            // If spokenContent is "555-0123", digitsOnly becomes "5550123" (7 chars) and every
            // char is a digit or '-', so the number is dialled directly. Fewer than 3 digits falls
            // through to a name search.
            val digitsOnly = spokenContent.replace(Regex("[^0-9+]"), "")
            val isPureNumber = spokenContent.all { it.isDigit() || it == '+' || it.isWhitespace() || it == '-' }
            if (digitsOnly.length >= 3 && isPureNumber) {
                val matchedCaller = VoicePhonebookSearch.findByNumber(context, digitsOnly)
                val resolvedName = matchedCaller?.name?.takeIf { it.isNotBlank() }
                // The dial uses the stored phonebook number when one matches, but the spoken reply
                // reads back the typed digits.
                val resolvedNumber = matchedCaller?.phone ?: digitsOnly
                withContext(Dispatchers.Main) {
                    val callSpeech = resolvedName?.let { "Calling $it at $digitsOnly." } ?: "Calling $digitsOnly."
                    // The reply is posted before the dial callback runs, so the chat shows the
                    // calling line before the call starts.
                    showReply(messages, "\uD83D\uDCDE $callSpeech", emptyList(), isAiThinking, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking)
                    onDirectCall.invoke(resolvedNumber, resolvedName)
                }
                return@launch
            }
            val searchResult = VoicePhonebookSearch.findMatches(context, cleanQuery)
            val matchedContacts = searchResult.contacts
            when {
                // A missing contacts permission is checked before any match count, because the
                // contact list is not meaningful without it.
                searchResult.permissionMissing -> withContext(Dispatchers.Main) { permissionNeeded(messages, isAiThinking, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking) }
                matchedContacts.size == 1 -> withContext(Dispatchers.Main) { speakContactCall(matchedContacts.first(), messages, afterSpeech, isAiThinking, onDirectCall, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, isSpeaking) }
                matchedContacts.size > 1 -> {
                    // Several matches are narrowed to those whose full name equals the spoken
                    // text, ignoring case. With "Sam" and "Samantha", saying "sam" leaves one
                    // match.
                    val strictMatches = matchedContacts.filter { it.name.equals(spokenContent, true) }
                    if (strictMatches.size == 1) {
                        withContext(Dispatchers.Main) { speakContactCall(strictMatches.first(), messages, afterSpeech, isAiThinking, onDirectCall, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, isSpeaking) }
                    } else {
                        // When zero or several exact matches remain, the user is asked to choose
                        // from the full match list, not the narrowed one.
                        withContext(Dispatchers.Main) { askWhichContact(matchedContacts, spokenContent, messages, isAiThinking, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking) }
                    }
                }
                else -> withContext(Dispatchers.Main) { noContactFound(spokenContent, messages, isAiThinking, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking) }
            }
            // Every call command stops here, even when nothing matched, so it never reaches the
            // general answer path.
            return@launch
        }
        var replyContacts: List<CallerEntity> = emptyList()
        // The last six messages, which include the query just added, are passed as sender/text
        // pairs.
        val historyContext = messages.value.takeLast(6).map { it.sender to it.text }
        val answerText = try {
            // A recognised record topic goes straight to the engine and skips all keyword
            // branches.
            if (topic != VenomVoiceRules.RecordTopic.NONE) {
                VenomAiEngine.generateLiveCallResponse(context, cleanQuery, historyContext, recentCallLogs)
            } else when {
                // Branches are tried in order and the first match wins. For example, "recent
                // contacts" lands here, while "recent calls" reaches the who-called branch.
                command.contains("created") || command.contains("added") || command.contains("yesterday") || command.contains("last week") || command.contains("last month") || (command.contains("contact") && (command.contains("recent") || command.contains("new"))) -> {
                    val currentTimeMillis = System.currentTimeMillis()
                    val (startTimeMillis, timeLabel) = when {
                        // The "yesterday" range starts at 00:00 of the previous day and runs to
                        // now, so it also covers today.
                        command.contains("yesterday") -> Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }.timeInMillis to "yesterday"
                        command.contains("last week") || command.contains("past week") -> {
                            // 7*24*60*60 = 604800 fits in an Int, and multiplying by 1000L gives
                            // 604,800,000 ms as a Long.
                            currentTimeMillis - (7 * 24 * 60 * 60 * 1000L) to "last week"
                        }
                        command.contains("last month") -> {
                            // 30 days is 2,592,000,000 ms, which is above Int.MAX_VALUE, so the
                            // Long literal is needed here.
                            currentTimeMillis - (30 * 24 * 60 * 60 * 1000L) to "last month"
                        }
                        else -> {
                            // Trigger words with no time phrase, such as "contacts added", fall
                            // back to a 7-day window labelled "recently".
                            currentTimeMillis - (7 * 24 * 60 * 60 * 1000L) to "recently"
                        }
                    }
                    val contacts = VoiceCallingHelper.queryContactsByTimeRange(context, startTimeMillis, currentTimeMillis)
                    // The found contacts go to showReply with the text. The text counts them all
                    // but lists only the first five names.
                    replyContacts = contacts
                    if (contacts.isNotEmpty()) {
                        "📋 Found ${contacts.size} contacts created/updated $timeLabel:\n${contacts.take(5).joinToString("\n") { "• ${it.name}" }}"
                    } else {
                        "📋 No contacts found created $timeLabel in your phonebook. You can ask for 'contacts created this month' or search by name."
                    }
                }
                command.contains("spam") || command.contains("scam") || command.contains("risk") -> {
                    val spamCount = recentCallLogs.count { it.isSpam }
                    if (spamCount > 0) {
                        "🛡️ I went through your ${recentCallLogs.size} recent calls and found $spamCount that look like spam. Venom Shield keeps them away from your dialer."
                    } else {
                        "🛡️ All ${recentCallLogs.size} recent calls look clean. Nothing in your call history has been marked as spam."
                    }
                }
                command.contains("who called") || command.contains("recent") || command.contains("summary") -> {
                    if (recentCallLogs.isEmpty()) {
                        "📞 You have no recent call logs recorded in your current session."
                    } else {
                        // The first log entry is taken as the latest call.
                        val latestCall = recentCallLogs.first()
                        val matchedContact = VoicePhonebookSearch.findByNumber(context, latestCall.phone)
                        // The name is resolved from the phonebook name, then the name stored in
                        // the log, then the fixed "an unknown number".
                        val resolvedName = matchedContact?.name?.takeIf { it.isNotBlank() }
                            ?: latestCall.callerName.takeIf { it.isNotBlank() }
                            ?: "an unknown number"
                        val callTypeLabel = latestCall.callType.name.lowercase()
                        "📞 Your most recent call was from $resolvedName ($callTypeLabel). Total calls tracked: ${recentCallLogs.size}."
                    }
                }
                command.contains("screen") || command.contains("screening") -> {
                    SCREENING_REPLY
                }
                command.contains("whatsapp") || command.contains("reply") || command.contains("message") -> {
                    WHATSAPP_REPLY_TEMPLATE
                }
                command.contains("shield") || command.contains("activate") || command.contains("venom") -> {
                    ACTIVATE_REPLY
                }
                else -> {
                    // Queries that match no keyword get the same engine call as the topic path.
                    VenomAiEngine.generateLiveCallResponse(context, cleanQuery, historyContext, recentCallLogs)
                }
            }
        } catch (exception: Exception) {
            // Any exception from any branch, whether engine or contact query, is logged and
            // replaced by a fixed apology, so a reply is always posted.
            SafeLog.e("VenomAiDialog", "Failed to generate AI response", exception)
            "\u26A1 I couldn't reach the voice helper just now. Please check your connection and try again."
        }

        // Back to the main thread to update Compose state
        withContext(Dispatchers.Main) {
            // Every non-call path ends with one showReply on the main thread, carrying the
            // contacts set in the created/added branch.
            showReply(messages, answerText, replyContacts, isAiThinking, context, textToSpeech, voice, lastVoiceRoute, voiceIsOnline, afterSpeech, isSpeaking)
        }
    }
}
