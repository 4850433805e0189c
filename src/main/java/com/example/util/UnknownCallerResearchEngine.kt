/*
 * Researches an unrecognised phone number by collecting findings from on-device sources: a
 * remembered-name store, the phone book with cached caller records, and the stored call log. Only
 * when none of these named the caller and the device counts as online does it ask a shared
 * directory, through a replaceable lookup with a deadline. research checks and normalises the
 * number, collect runs the sources in that fixed order on the IO dispatcher, and summarise turns
 * the findings into one Research. A directory answer is written back to the name store and the
 * caller and call-log tables, so the next look-up finds it locally. The two internal vars are
 * shared state that every call reads, so replacing one affects all later look-ups.
 */
package com.example.util

import android.content.Context
import com.example.data.api.HostingerSyncService
import com.example.data.dao.CallLogDao
import com.example.data.db.WhoCallerDatabase
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Looks into a phone number we do not recognise and summarises what it found.
 *
 * It combines what *this* phone already knows (a remembered name, the contact
 * list, cached caller records and call history) and, only when none of those
 * gave a name and the phone is online, asks the shared number directory.
 * Several independent sources that agree raise the confidence figure.
 *
 * Every contribution is flagged with its source, so the user can see where
 * the information came from.
 *
 * Failures are logged and never escape; the directory lookup has a deadline
 * of [DIRECTORY_BUDGET_MS]. A name is only returned when some source actually
 * reported it.
 */
object UnknownCallerResearchEngine {

    private const val TAG = "UnknownCallerResearch"

    /** Agreement between independent sources raises the score; this is the step per extra source. */
    private const val CONFIDENCE_AGREEMENT = 0.05f

    /** Ceiling for the combined confidence. */
    private const val CONFIDENCE_MAX = 0.99f

    /** Confidence of a name this phone remembered from an earlier look-up. */
    private const val CONFIDENCE_LOCAL_MEMORY = 0.75f

    /** Confidence of a number saved in the user's own phone book. */
    private const val CONFIDENCE_CONTACTS = 0.9f

    /** Confidence of a name recorded against this number in the phone's call history. */
    private const val CONFIDENCE_LOCAL = 0.8f

    /** Confidence of a name reported by people who were called by this number. */
    private const val CONFIDENCE_DIRECTORY = 0.7f

    /** A shared-directory lookup is abandoned after this many milliseconds, whatever else happens. */
    private const val DIRECTORY_BUDGET_MS = 6_000L

    /** How many recent calls to read when asking "has this phone seen this number before?". */
    private const val CALL_HISTORY_SCAN_LIMIT = 400

    /** Sources that carry information worth summarising for the user. */
    const val SOURCE_LOCAL_MEMORY = "Saved on this phone"
    /**
     * These labels are the strings that Research.sources hands to the UI, and summaryFor picks its
     * wording by testing for them.
     */
    const val SOURCE_CONTACTS = "Your contacts"
    const val SOURCE_CALL_HISTORY = "Call history"
    const val SOURCE_SHARED_DIRECTORY = "Shared directory"

    /** Source label for web look-ups. Nothing here ever *adds* this source. */
    const val SOURCE_WEB_LOOKUP = "Web lookup"

    /** Detached scope so the directory lookup outlives a cancelled caller and can be abandoned cleanly. */
    private val directoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Replaceable lookup used for the shared directory. Defaults to the real lookup. */
    @Suppress("MemberVisibilityCanBePrivate")
    internal var directoryLookup: suspend (Context?, String) -> ContactLookupHelper.ResolvedCaller? =
        { context, canonical ->
            if (context != null) {
                // With a context the helper's resolution on this phone is used first, and its
                // ResolvedCaller may report isContact, which readSharedDirectory then scores as a
                // contact at 0.9. When it names no one, the shared directory's
                // lookup_contact_name is asked, then the backend's lookup_osint search.
                ContactLookupHelper.resolveCaller(context, canonical).takeIf { isUsableName(it.name, canonical) }
                    ?: askTheSharedDirectory(canonical)?.let { ContactLookupHelper.ResolvedCaller(it, canonical, false) }
            } else {
                // Without a context only the cloud record is read, and the result is always built
                // with isContact false, so it scores as a directory finding at 0.7.
                HostingerSyncService.getCallerFromCloud(canonical)?.let { caller ->
                    ContactLookupHelper.ResolvedCaller(caller.name, caller.phone, false)
                }
            }
        }

    /**
     * The name the shared directory gives for [canonical]: its lookup_contact_name answer when that
     * passes the directory rules, else the name of the first lookup_osint match for the same
     * number. Null when neither names anyone.
     */
    private suspend fun askTheSharedDirectory(canonical: String): String? {
        ContactLookupHelper.SharedDirectoryLookup.ask(canonical)
            ?.let { ContactLookupHelper.applyDirectoryAnswer(it, canonical) }
            ?.name?.takeIf { it.isNotBlank() }
            ?.let { return it }
        val matches = com.example.data.api.lookupOsint(canonical)?.optJSONArray("matches") ?: return null
        return (0 until matches.length()).mapNotNull { matches.optJSONObject(it) }
            .firstOrNull { isSamePerson(it.optString("phone"), canonical) }
            ?.optString("name")?.takeIf { it.isNotBlank() }
    }

    /**
     * Replaceable check for whether this phone is on a network.
     * Defaults to a real reachability check.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    internal var onlineCheck: (Context?) -> Boolean = { context -> defaultOnlineCheck(context) }

    /**
     * What was found about a number, if anything at all.
     *
     * @param displayName A display-ready name for the caller, or null when
     *   none was found.
     * @param confidence A score between 0 and 1. Zero means nothing was found.
     * @param summary A plain-language sentence describing what was found, or
     *   the no-information message when [displayName] is null.
     * @param sources The sources that contributed, for transparency in the UI.
     */
    data class Research(
        val displayName: String?,
        val confidence: Float,
        val summary: String?,
        val sources: List<String>
    )

    /** One piece of evidence gathered from a single source. */
    private data class Finding(
        val name: String?,
        val source: String,
        val confidence: Float
    )

    /**
     * Researches [phone] using the application context, on IO.
     * Returns null when the number is unusable, nothing was found, or the
     * look-up failed.
     */
    suspend fun research(phone: String): Research? =
        research(ContactLookupHelper.applicationContextOrNull(), phone)

    /**
     * Context-aware variant. Consults this phone's own records first and only
     * asks the shared directory when nothing has already been named.
     */
    suspend fun research(context: Context?, phone: String): Research? {
        /**
         * The trimmed text becomes raw for every later name check and call-log match, and
         * all-space input is rejected at the next line.
         */
        val raw = phone.trim()
        if (raw.isBlank()) return null

        // Normalise the number to its canonical key before looking it up.
        val canonical = ContactPhoneKeys.canonicalKey(raw)
        /**
         * A key with no digit at all cannot identify a number, so such input returns null before
         * any thread switch or source read.
         */
        if (canonical.isBlank()) return null
        if (!canonical.any { it.isDigit() }) return null

        /**
         * Every source read, including database access, runs on IO, so this can be called from the
         * main thread.
         */
        return withContext(Dispatchers.IO) {
            try {
                collect(context, raw, canonical)
            } catch (e: Throwable) {
                // Belt-and-braces: no single failure is allowed to escape.
                SafeLog.w(TAG, "The look-up could not be finished", e)
                // Any throwable from collect looks to the caller exactly like finding nothing.
                null
            }
        }
    }

    /** Gathers every source's contribution and summarises the combination. */
    @Suppress("MemberVisibilityCanBePrivate")
    internal suspend fun collect(
        context: Context?,
        raw: String,
        canonical: String
    ): Research? {
        // The capacity of five fits one memory finding, up to three on-device findings and one
        // directory finding. The order of adding matters because summarise keeps the first finding
        // on a confidence tie.
        val findings = ArrayList<Finding>(5)

        // 1. A name this phone already holds for this number.
        findings.addAll(readLocalMemory(context, raw, canonical))
        // 2. What this phone already knows from its contacts and call logs.
        findings.addAll(readWhatThisPhoneKnows(context, raw, canonical))
        // 3. A name reported by people who were called by this number — but
        //    only reached for when nothing above has been named, and only when
        //    the phone is online.
        val alreadyNamed = findings.any { !it.name.isNullOrBlank() }
        // A call-log finding can carry a null name when the number was seen without a usable name.
        // It does not count as named, so the directory is still asked in that case.
        if (!alreadyNamed && onlineCheck(context)) {
            findings.addAll(readSharedDirectory(context, raw, canonical))
        }

        // summarise returns null only when no source added any finding at all.
        return summarise(findings)
    }

    /**
     * Reads a name this phone has already learned and kept, from its own
     * on-device memory.
     */
    private suspend fun readLocalMemory(
        context: Context?,
        raw: String,
        canonical: String,
    ): List<Finding> {
        val findings = ArrayList<Finding>(1)
        // A failing store read is logged and treated the same as no remembered name.
        val remembered = try {
            UnknownCallerNameStore.shared(context).lookup(canonical)
        } catch (e: Throwable) {
            SafeLog.w(TAG, "The name this phone remembered could not be read", e)
            null
        }
        val name = remembered?.name
        // A remembered name passes the same checks as fresh names, so a stored placeholder is
        // dropped here.
        if (name != null && isUsableName(name, raw)) {
            findings.add(Finding(name, SOURCE_LOCAL_MEMORY, CONFIDENCE_LOCAL_MEMORY))
        }
        return findings
    }

    /** Default reachability check — asks Android whether the device has a way out. */
    private fun defaultOnlineCheck(context: Context?): Boolean {
        // Falls back to the app-wide context. When there is none, the phone is assumed online, and
        // the directory lookup then takes its context-free cloud branch.
        val safeContext = context?.applicationContext ?: ContactLookupHelper.applicationContextOrNull()
            ?: return true
        return try {
            NetworkConnectivityHelper.isOnline(safeContext)
        } catch (e: Throwable) {
            // If it can't be checked, assume the phone is online.
            SafeLog.w(TAG, "Whether this phone is online could not be read", e)
            true
        }
    }

    /** Collects on-device name sources: contacts, caller records, call log. */
    private suspend fun readWhatThisPhoneKnows(
        context: Context?,
        raw: String,
        canonical: String
    ): List<Finding> {
        val findings = ArrayList<Finding>(3)
        // Without a context no on-device source can be read. The empty list still lets collect
        // consult the directory.
        if (context == null) return findings
        val appContext = context.applicationContext ?: context

        // One try covers all three reads, so an exception in an earlier read skips the later ones
        // while findings already added are kept.
        try {
            val database = WhoCallerDatabase.getDatabase(appContext)

            // A saved contact: use the name these digits were saved as.
            if (ContactLookupHelper.isContactInPhonebookAsync(appContext, canonical)) {
                // The shown name comes from the fast cache, first by canonical key and then by raw
                // text. Phone-book membership with nothing cached adds no finding.
                val displayName = FastCacheManager.getFastName(canonical)
                    ?: FastCacheManager.getFastName(raw)
                if (isUsableName(displayName, raw)) {
                    findings.add(Finding(displayName, SOURCE_CONTACTS, CONFIDENCE_CONTACTS))
                }
            }

            // A cached name already attached to this number.
            val entity = database.callerDao().getCallerByPhone(raw, canonical, canonical.takeLast(10))
            // The record is matched by raw text, by canonical key and by the key's last ten
            // characters; for a key "+441234567890" that third argument is "1234567890".
            val cachedName = entity?.name
            if (isUsableName(cachedName, raw)) {
                // A cached record flagged as a contact is labelled and scored like the phone book
                // (0.9). Any other record counts as call history at 0.8.
                val contact = entity?.isContact == true
                val source = if (contact) SOURCE_CONTACTS else SOURCE_CALL_HISTORY
                val confidence = if (contact) CONFIDENCE_CONTACTS else CONFIDENCE_LOCAL
                findings.add(Finding(cachedName, source, confidence))
            }

            // The phone's own call history already showing a name for this number.
            val fromCallLog = findInCallHistory(database.callLogDao(), raw, canonical)
            // first is true whenever the number appeared in the scanned log, even with no usable
            // name, so a nameless call-history finding can be added here.
            if (fromCallLog.first) {
                findings.add(Finding(fromCallLog.second, SOURCE_CALL_HISTORY, CONFIDENCE_LOCAL))
            }
        } catch (e: Throwable) {
            SafeLog.w(TAG, "What this phone knows could not be read", e)
        }
        return findings
    }

    /**
     * Asks the shared number directory — the names that people who were called
     * by this number have reported — with a hard deadline of
     * [DIRECTORY_BUDGET_MS]. Any failure or the timeout simply yields no
     * finding.
     *
     * When a name comes back it is kept in this phone's own on-device memory
     * and written into this phone's records where they hold no name yet.
     */
    private suspend fun readSharedDirectory(
        context: Context?,
        raw: String,
        canonical: String
    ): List<Finding> {
        val findings = ArrayList<Finding>(1)
        // Detached scope so a timed-out request cannot cancel the caller.
        val pending = directoryScope.async { directoryLookup(context, canonical) }
        val resolved = try {
            // After 6000 ms this yields null. An exception thrown by the lookup surfaces at await
            // and is caught below, so both cases end with no finding.
            withTimeoutOrNull(DIRECTORY_BUDGET_MS) {
                pending.await()
            }
        } catch (e: Throwable) {
            SafeLog.w(TAG, "The shared directory could not answer", e)
            null
        }

        val name = resolved?.name
        if (name != null && isUsableName(name, raw)) {
            // isContact can only be true on the context branch of directoryLookup.
            val isContact = resolved?.isContact == true
            val source = if (isContact) SOURCE_CONTACTS else SOURCE_SHARED_DIRECTORY
            val confidence = when {
                isContact -> CONFIDENCE_CONTACTS
                else -> CONFIDENCE_DIRECTORY
            }
            // keepForNextTime runs before returning, so the caller also waits for the store and
            // database writes.
            findings.add(Finding(name, source, confidence))

            // Remember the answer for next time.
            keepForNextTime(context, raw, canonical, name)
        }
        return findings
    }

    /** Stores a learned name on this phone so the same number is not looked up twice. */
    private suspend fun keepForNextTime(
        context: Context?,
        raw: String,
        canonical: String,
        name: String
    ) {
        try {
            // On the next research this name is read by readLocalMemory at 0.75 under "Saved on
            // this phone". Because it is named, the directory is then skipped.
            UnknownCallerNameStore.shared(context).remember(canonical, name, SOURCE_SHARED_DIRECTORY)
        } catch (e: Throwable) {
            SafeLog.w(TAG, "The name could not be kept on this phone", e)
        }

        // Also write it into this phone's own caller records and call history,
        // unless they already hold a name for this number.
        val appContext = context?.applicationContext ?: return
        // Without a context only the name store is updated.
        try {
            val database = WhoCallerDatabase.getDatabase(appContext)
            val entity = database.callerDao().getCallerByPhone(raw, canonical, canonical.takeLast(10))
            val existing = entity?.name
            // The existing name is judged by the same display rules, so any record already showing
            // a name is left untouched.
            val existingName = CallerNameRules.displayName(existing, raw)
            if (existingName.isNotBlank()) return
            // The caller table is updated across variants of the canonical key, and call-log rows
            // by the spellings derived from raw. An empty spellings list skips the call-log write.
            database.callerDao().updateCallerNameAcrossVariantsOnCanonicalKey(canonical, name)
            val variants = CallLogOrdering.phoneSpellings(raw)
            if (variants.isNotEmpty()) {
                database.callLogDao().updateCallerNameBySpellings(variants, name)
            }
        } catch (e: Throwable) {
            SafeLog.w(TAG, "The name could not be written into the records of this phone", e)
        }
    }

    /** Searches recent call history for a name this phone already holds for the number. */
    private suspend fun findInCallHistory(
        callLogDao: CallLogDao,
        raw: String,
        canonical: String
    ): Pair<Boolean, String?> {
        var sawNumber = false
        var name: String? = null
        try {
            // Up to 400 rows are scanned. A matching row without a usable name only sets
            // sawNumber, and the loop stops at the first match that has a name.
            val recent = callLogDao.getRecentCallLogs(CALL_HISTORY_SCAN_LIMIT)
            for (call in recent) {
                if (!isSamePerson(call.phone, canonical)) continue
                sawNumber = true
                if (name == null && isUsableName(call.callerName, raw)) {
                    name = call.callerName?.trim()
                }
                if (name != null) break
            }
        } catch (e: Throwable) {
            // On a read failure, whatever was found before it is still returned.
            SafeLog.w(TAG, "The record of calls could not be read", e)
        }
        // The returned name is trimmed, so summarise shows it without padding.
        return sawNumber to name
    }

    /**
     * True when a call-log number [candidate] belongs to the same person as
     * the [canonical] key. Falls back to comparing the last ten digits, which
     * also matches a number written without its country code.
     */
    private fun isSamePerson(candidate: String, canonical: String): Boolean {
        if (candidate.isBlank()) return false
        val candidateKey = ContactPhoneKeys.canonicalKey(candidate)
        // Equal non-blank canonical keys match at once. Otherwise the raw digits are compared
        // below.
        if (candidateKey.isNotBlank() && candidateKey == canonical) return true
        val candidateDigits = candidate.filter { it.isDigit() }
        val canonicalDigits = canonical.filter { it.isDigit() }
        // Example: "(555) 123-4567" gives 5551234567 and "+15551234567" gives 15551234567. Their
        // last ten digits are equal, so they match. With 7 to 9 digits, takeLast keeps the whole
        // string, so both digit strings must be equal in full.
        if (candidateDigits.length >= 7 && canonicalDigits.length >= 7) {
            return candidateDigits.takeLast(10) == canonicalDigits.takeLast(10)
        }
        // Numbers with fewer than seven digits match only by identical canonical key.
        return false
    }

    /**
     * True when [name] is a real caller name that may be shown to the user.
     * Rejects blanks, placeholders, and names that the caller-name rules do
     * not accept for this number.
     */
    private fun isUsableName(name: String?, raw: String): Boolean {
        if (name.isNullOrBlank()) return false
        val trimmed = name.trim()
        val lowered = trimmed.lowercase(Locale.ROOT)
        // The set is compared against trimmed, lowercased text, so its entries must stay
        // lowercase. The prefix check below also rejects names such as "Verified User 2".
        if (lowered in PLACEHOLDER_NAMES) return false
        if (lowered.startsWith("verified user")) return false
        // The cheap local checks run first, so the helper and the display rules see only
        // non-placeholder text.
        if (!ContactLookupHelper.isUsableCallerName(trimmed, raw)) return false
        if (CallerNameRules.displayName(trimmed, raw).isBlank()) return false
        return true
    }

    /** Picks the strongest confident finding and weighs up how sources agree. */
    private fun summarise(findings: List<Finding>): Research? {
        if (findings.isEmpty()) return null

        val named = findings.filter { !it.name.isNullOrBlank() }
        // Only nameless call-history findings reach this branch. They yield confidence 0 with
        // their distinct labels.
        if (named.isEmpty()) {
            // Something was looked at but no source gave a name.
            // Say so plainly, and point at a web search instead of
            // pretending to know.
            return Research(
                displayName = null,
                confidence = 0f,
                summary = NO_NAME_SUMMARY,
                sources = findings.map { it.source }.distinct()
            )
        }

        // named is non-empty here, so the fallback never fires. On a tie, maxByOrNull keeps the
        // earliest finding, so a phone-book name beats a cached contact record with the same
        // score.
        val best = named.maxByOrNull { it.confidence } ?: return null
        val agreeing = named.filter { it.name.sameName(best.name) }
        // Example: phone book 0.9, with a cached record and the call log giving the same name,
        // makes three agreeing findings. That gives 0.9 + 2 × 0.05 = 1.0, which is capped at 0.99.
        // A lone finding keeps its own score.
        val boosted = (best.confidence + (agreeing.size - 1) * CONFIDENCE_AGREEMENT)
            .coerceIn(0f, CONFIDENCE_MAX)
        // Findings with a different name drop out of sources. Duplicate labels collapse, so two
        // contact findings raise the confidence yet list one source.
        val sources = agreeing.map { it.source }.distinct()

        return Research(
            displayName = best.name?.trim(),
            confidence = boosted,
            summary = summaryFor(sources),
            sources = sources
        )
    }

    /** True when two candidate names refer to the same caller, ignoring case and padding. */
    private fun String?.sameName(other: String?): Boolean {
        // best always agrees with itself, so agreeing never has fewer than one entry.
        if (this.isNullOrBlank() || other.isNullOrBlank()) return false
        return this.trim().lowercase(Locale.ROOT) == other.trim().lowercase(Locale.ROOT)
    }

    /** Builds the plain-language summary for the contributing sources. */
    private fun summaryFor(sources: List<String>): String {
        // The wording follows a fixed priority of contacts, then call history, then local memory,
        // then directory, whatever the order of the list.
        val listed = when {
            SOURCE_CONTACTS in sources ->
                "This number is saved in your phone book, so you already know who it is."
            SOURCE_CALL_HISTORY in sources ->
                "Your phone has met this number before and remembers who it is."
            SOURCE_LOCAL_MEMORY in sources ->
                "This phone remembered the name for this number from an earlier look-up, " +
                    "so it may be out of date."
            SOURCE_SHARED_DIRECTORY in sources ->
                "People who were called by this number have told us who it is."
            else -> "Here is what could be found about this number."
        }
        // This counts distinct labels, not agreeing findings, so two findings under one label get
        // no "agrees" sentence.
        val detail = if (sources.size > 1) {
            " More than one place agrees, so it is very likely right."
        } else {
            ""
        }
        return listed + detail
    }

    /** Wording for a number no source could name. */
    private const val NO_NAME_SUMMARY =
        "We don't have a name for this number yet. A quick search on the web can help you " +
            "find out who it is."

    /** Placeholder values that must never be presented to the user as a name. */
    private val PLACEHOLDER_NAMES = setOf(
        "unknown",
        "unknown caller",
        "unknown number",
        "verified user",
        "verified caller",
        "verified contact",
        "community identified",
        "mobile",
        "mobile number",
        "cell",
        "cellular"
    )
}
