/*
 * Records, for each blocked phone number, whether it was blocked as a personal contact or a
 * business, plus an optional name or company detail. Every public call first reduces the number
 * with canonicalKey, then resolves a context (the argument, else the one given to install) and
 * opens the preferences from SecurePreferencesVault on the IO dispatcher. Each record is stored as
 * a small JSON string under its key and is also mirrored in sessionRecords. When no context is
 * available or the store fails to open, every read and write uses that in-memory map alone.
 * Snapshot lets a caller look up many numbers at once.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Which kind of block applies to each blocked number, and the detail each kind carries.
 *
 * Each number has its own entry in an encrypted store, keyed by its canonical key.
 */
object BlockCategoryRules {

    /**
     * The kind of a blocked number.
     *
     *   - [PERSONAL]: someone the person knows, with the name they know them by.
     *   - [BUSINESS]: a company chosen from our list.
     */
    enum class Category {
        /** Someone the person knows; carries the name they know them by. */
        PERSONAL,

        /** One of the companies from our list. */
        BUSINESS;

        /** The words shown for this kind. */
        val displayName: String
            get() = when (this) {
                PERSONAL -> "Someone I know"
                BUSINESS -> "By company"
            }

        /**
         * The prompt for the detail each kind expects: a personal name or a company from the list.
         */
        val displayHint: String
            get() = when (this) {
                PERSONAL -> "Add the name you know them by"
                BUSINESS -> "Choose the company from our list"
            }
    }

    /**
     * Volatile, so a context set by install on one thread is seen by the IO-dispatcher threads
     * that read it in resolveContext.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * What each number was blocked as this session. Read when the encrypted store cannot be
     * opened or holds no usable record for a key.
     */
    private val sessionRecords = ConcurrentHashMap<String, Entry>()

    /** A kept pick: what it is, and whatever detail belongs to that kind. */
    data class Entry(
        val category: Category,
        val label: String?,
        val companyId: String?,
        val companyName: String?,
    ) {
        /**
         * What to show for this number: the label for [Category.PERSONAL], the company name for
         * [Category.BUSINESS], or a fallback when that detail is missing.
         */
        val displayDetail: String
            get() = when (category) {
                // Trimming before the emptiness test makes a whitespace-only detail count as
                // missing. A label of "  " shows the fallback, while the stored label is left as
                // it is.
                Category.PERSONAL -> label?.trim()?.takeIf { it.isNotEmpty() } ?: "Someone you know"
                Category.BUSINESS -> companyName?.trim()?.takeIf { it.isNotEmpty() } ?: "No company named yet"
            }
    }

    /** Holds the application context for calls that pass none. */
    fun install(context: Context) {
        // Only the application context is held, so this long-lived object never keeps a
        // short-lived context such as an Activity.
        appContext = context.applicationContext
    }

    /**
     * The one key a number's kind is kept under, everywhere in the app. Empty when the number is
     * blank or its key is too short.
     *
     * This string is written into the store: changing it strands every pick already made.
     */
    fun canonicalKey(phone: String): String {
        val trimmed = phone.trim()
        if (trimmed.isEmpty()) return ""
        // A throw from the normalizer is logged and turned into "", and so is a blank result.
        // ifBlank then uses the trimmed input itself, so " 555 " with a throwing normalizer
        // becomes "555".
        val normalized = runCatching { PhoneNumberNormalizer.normalize(trimmed) }
            .getOrElse {
                SafeLog.w(BLOCK_CATEGORY_LOG_TAG, "A number could not be reduced to its one key", it)
                ""
            }
            .ifBlank { trimmed }
        // A key shorter than three characters becomes "". For example, "12" yields "", and callers
        // treat "" as meaning nothing to read, write or delete.
        return normalized.takeIf { it.length >= BLOCK_CATEGORY_MIN_KEY_LENGTH }.orEmpty()
    }

    /** What was kept for this number. Null when nothing was kept. */
    suspend fun entryFor(phone: String, context: Context? = null): Entry? = withContext(Dispatchers.IO) {
        val key = canonicalKey(phone)
        // An empty key returns null without opening the store.
        if (key.isEmpty()) return@withContext null
        readRecord(key, store(resolveContext(context)))
    }

    /** Keeps [entry] for this number, replacing anything kept before. */
    suspend fun set(phone: String, entry: Entry, context: Context? = null) {
        withContext(Dispatchers.IO) {
            val key = canonicalKey(phone)
            // A number without a usable key is ignored, so nothing is ever stored under "".
            if (key.isEmpty()) return@withContext
            writeRecord(key, entry, store(resolveContext(context)))
        }
    }

    /** Forgets what was kept for this number. */
    suspend fun clear(phone: String, context: Context? = null) {
        withContext(Dispatchers.IO) {
            val key = canonicalKey(phone)
            // Unlike set, clear removes the key from both the session map and the store.
            if (key.isEmpty()) return@withContext
            deleteRecord(key, store(resolveContext(context)))
        }
    }

    /**
     * Everything kept about [phones], together with the canonical key each number maps to.
     */
    suspend fun snapshot(phones: List<String>, context: Context? = null): Snapshot {
        // Numbers are trimmed and deduplicated before any IO. keysByPhone is keyed by the trimmed
        // text, which is the form Snapshot.entryFor and keyFor look up.
        val distinct = phones.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // Returns the shared empty instance without switching dispatchers.
        if (distinct.isEmpty()) return Snapshot.EMPTY
        return withContext(Dispatchers.IO) {
            // The store is opened once for the whole batch, not once per number.
            val prefs = store(resolveContext(context))
            val keysByPhone = LinkedHashMap<String, String>(distinct.size)
            val recordsByKey = LinkedHashMap<String, Entry>()
            for (phone in distinct) {
                val key = canonicalKey(phone)
                if (key.isEmpty()) continue
                keysByPhone[phone] = key
                // A number is mapped to its key even when no record exists, so keyFor still
                // answers when entryFor gives null. Two spellings that reduce to the same key
                // share one record.
                readRecord(key, prefs)?.let { recordsByKey[key] = it }
            }
            Snapshot(keysByPhone, recordsByKey)
        }
    }

    /** Everything kept about [phones], as canonical key to entry. */
    suspend fun recordsFor(phones: List<String>, context: Context? = null): Map<String, Entry> {
        val distinct = phones.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (distinct.isEmpty()) return emptyMap()
        return withContext(Dispatchers.IO) {
            // Keys are deduplicated after reduction, because different spellings of one number
            // share a key. Each key is read only once.
            val keys = distinct.map { canonicalKey(it) }.filter { it.isNotEmpty() }.distinct()
            val prefs = store(resolveContext(context))
            val byKey = LinkedHashMap<String, Entry>()
            for (key in keys) {
                readRecord(key, prefs)?.let { byKey[key] = it }
            }
            byKey
        }
    }

    /**
     * Every record kept on this device, as canonical key to entry; the session records when the
     * store cannot be opened.
     */
    suspend fun allRecords(context: Context? = null): Map<String, Entry> = withContext(Dispatchers.IO) {
        val prefs = store(resolveContext(context))
        val records = LinkedHashMap<String, Entry>()
        if (prefs == null) {
            // The session map is copied into a new map, so later changes to it do not show up in
            // the returned result.
            records.putAll(sessionRecords)
            return@withContext records
        }
        // One try covers the whole loop, so a failure part-way through returns the records decoded
        // so far. Values that are not strings, or that do not decode, are skipped.
        try {
            for ((key, value) in prefs.all) {
                val raw = value as? String ?: continue
                decode(raw)?.let { records[key] = it }
            }
        } catch (t: Throwable) {
            SafeLog.w(BLOCK_CATEGORY_LOG_TAG, "The blocked number records could not be read", t)
        }
        records
    }

    /**
     * An explicit context wins and is narrowed to its application context. Otherwise the one given
     * to install is used, and null is possible before install runs.
     */
    private fun resolveContext(context: Context?): Context? =
        context?.applicationContext ?: appContext

    /**
     * Null when no context could be had or the encrypted store cannot be opened. Callers then
     * fall back to [sessionRecords], which last only until the process dies.
     */
    private fun store(context: Context?): SharedPreferences? {
        if (context == null) return null
        return try {
            // The store is fetched again on every call, because this object keeps no reference to
            // it.
            SecurePreferencesVault.getEncryptedPrefs(context, STORE_FILE)
        } catch (t: Throwable) {
            SafeLog.e(BLOCK_CATEGORY_LOG_TAG, "The encrypted store for blocked numbers could not be opened", t)
            null
        }
    }

    private fun readRecord(key: String, prefs: SharedPreferences?): Entry? {
        // With no store, only the session map answers.
        if (prefs == null) return sessionRecords[key]
        val raw = try {
            prefs.getString(key, null)
        } catch (t: Throwable) {
            SafeLog.w(BLOCK_CATEGORY_LOG_TAG, "A blocked number record could not be read", t)
            null
        }
        // A missing, blank or unreadable value falls back to the session map, so a pick made this
        // session whose write did not land still reads back.
        if (raw.isNullOrBlank()) return sessionRecords[key]
        // A successful decode refreshes the session map. A value that does not decode falls back
        // to whatever the session map holds.
        return decode(raw)?.also { sessionRecords[key] = it } ?: sessionRecords[key]
    }

    private fun writeRecord(key: String, entry: Entry, prefs: SharedPreferences?) {
        // The session map is updated before the store is touched, so reads in this process return
        // the new entry even when the store is missing or the write fails.
        sessionRecords[key] = entry
        if (prefs == null) return
        try {
            // commit writes synchronously and reports success, which is acceptable here because
            // the caller is on the IO dispatcher. A false result or a throw is only logged, never
            // passed on to the caller.
            val written = prefs.edit().putString(key, encode(entry)).commit()
            if (!written) {
                SafeLog.w(BLOCK_CATEGORY_LOG_TAG, "A blocked number record was not accepted by the store", null)
            }
        } catch (t: Throwable) {
            SafeLog.w(BLOCK_CATEGORY_LOG_TAG, "A blocked number record could not be written", t)
        }
    }

    private fun deleteRecord(key: String, prefs: SharedPreferences?) {
        // Removing the key from the session map first makes memory-only mode forget the entry as
        // well.
        sessionRecords.remove(key)
        if (prefs == null) return
        try {
            val removed = prefs.edit().remove(key).commit()
            if (!removed) {
                SafeLog.w(BLOCK_CATEGORY_LOG_TAG, "A blocked number record was not removed from the store", null)
            }
        } catch (t: Throwable) {
            SafeLog.w(BLOCK_CATEGORY_LOG_TAG, "A blocked number record could not be removed", t)
        }
    }

    /**
     * The JSON written for an entry: its category, plus each detail that is not blank.
     */
    private fun encode(entry: Entry): String = JSONObject().apply {
        // The category is stored by its enum constant name, so renaming a constant makes the
        // records already written under the old name decode to null.
        put(KEY_CATEGORY, entry.category.name)
        // Blank details are left out of the JSON. decode reads a missing field as "" and turns it
        // back into null, so a label of "  " comes back as null.
        entry.label?.trim()?.takeIf { it.isNotEmpty() }?.let { put(KEY_LABEL, it) }
        entry.companyId?.trim()?.takeIf { it.isNotEmpty() }?.let { put(KEY_COMPANY_ID, it) }
        entry.companyName?.trim()?.takeIf { it.isNotEmpty() }?.let { put(KEY_COMPANY_NAME, it) }
    }.toString()

    /**
     * Null for any record this build does not understand, which reads as unsaved rather than as
     * a kind we just made up.
     */
    private fun decode(raw: String): Entry? = try {
        val json = JSONObject(raw)
        val category = try {
            // optString gives "" for a missing field, and valueOf("") throws
            // IllegalArgumentException. A record with no category is therefore rejected here, and
            // the return exits decode itself.
            Category.valueOf(json.optString(KEY_CATEGORY))
        } catch (unknown: IllegalArgumentException) {
            SafeLog.w(BLOCK_CATEGORY_LOG_TAG, "A stored blocked number record names a category nobody knows", unknown)
            return null
        }
        Entry(
            category = category,
            label = json.optString(KEY_LABEL).trim().takeIf { it.isNotEmpty() },
            companyId = json.optString(KEY_COMPANY_ID).trim().takeIf { it.isNotEmpty() },
            companyName = json.optString(KEY_COMPANY_NAME).trim().takeIf { it.isNotEmpty() },
        )
    } catch (t: Throwable) {
        SafeLog.w(BLOCK_CATEGORY_LOG_TAG, "A stored blocked number record could not be read", t)
        null
    }

    /**
     * What [BlockCategoryRules.snapshot] found: which canonical key each number belongs to, and
     * the kept reading that key answers to.
     */
    data class Snapshot(
        val keysByPhone: Map<String, String>,
        val recordsByKey: Map<String, Entry>,
    ) {

        /** What was kept for this number, or null when nothing was. */
        fun entryFor(phone: String): Entry? {
            // Trims the input so it matches how snapshot stored the numbers.
            val key = keysByPhone[phone.trim()] ?: return null
            return recordsByKey[key]
        }

        /** The canonical key for this number, or empty when it has none. */
        fun keyFor(phone: String): String = keysByPhone[phone.trim()].orEmpty()

        /** This snapshot with one key's reading replaced. */
        fun withEntry(key: String, entry: Entry): Snapshot {
            // The + operator builds a new map and leaves this snapshot unchanged. keysByPhone is
            // not touched, so entryFor finds the new entry only if some number already maps to
            // that key.
            return Snapshot(keysByPhone, recordsByKey + (key to entry))
        }

        /**
         * This snapshot with every record only [previous] holds added; a record found in this
         * snapshot is left alone.
         */
        fun keeping(previous: Snapshot): Snapshot {
            if (previous.recordsByKey.isEmpty()) return this
            val records = LinkedHashMap(recordsByKey)
            for ((key, entry) in previous.recordsByKey) {
                // A record in this snapshot wins over the one in previous. Records from previous
                // are carried over even when no number in this snapshot maps to their key.
                if (key !in records) records[key] = entry
            }
            return Snapshot(keysByPhone, records)
        }

        companion object {
            /**
             * Shared by both snapshot methods for empty input.
             */
            val EMPTY: Snapshot = Snapshot(emptyMap(), emptyMap())
        }
    }

    /** The encrypted file holding one entry per blocked number. */
    private const val STORE_FILE: String = "whocaller_block_categories"
    /**
     * The tag under which every SafeLog warning and error from this object is written.
     */
    private const val BLOCK_CATEGORY_LOG_TAG = "BlockCategoryRules"

    /** The short keys a saved entry is written under. */
    private const val KEY_CATEGORY = "c"
    /**
     * These keys are part of the stored JSON. Renaming KEY_CATEGORY makes every existing record
     * decode to null, and renaming a detail key silently drops that detail from older records.
     */
    private const val KEY_LABEL = "l"
    private const val KEY_COMPANY_ID = "cid"
    private const val KEY_COMPANY_NAME = "cn"

    /** The shortest string reduced to a key that means a number at all. */
    private const val BLOCK_CATEGORY_MIN_KEY_LENGTH = 3
}
