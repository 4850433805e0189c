/*
 * Keeps a learned name for each canonical phone key in memory and mirrors all entries to one JSON
 * string in SharedPreferences. The first lookup, remember or forget loads the saved JSON once,
 * under a lock, into an expiring, byte-bounded cache. After that, each change to the cache
 * rewrites the whole snapshot. Public operations run on the IO dispatcher, and blank keys return
 * before anything is loaded. The companion hands out one shared instance, whose preferences come
 * from an encrypted store tied to the application context.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.ContactKeyRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val TAG = "UnknownCallerNameStore"
private const val PREFS_KEY = "learned_names_v1"
private const val FIELD_NAME = "name"
private const val FIELD_SOURCE = "source"
private const val FIELD_LEARNED_AT = "learned_at"
private const val ENTRY_OVERHEAD_BYTES = 96L

/**
 * Names learned for unknown callers, kept on this device.
 *
 * Entries expire after [MAX_AGE_MILLIS] and are capped by count and by an
 * estimated byte size. They are saved as one JSON value in the
 * SharedPreferences returned by [prefsProvider].
 */
class UnknownCallerNameStore(
  private val prefsProvider: () -> SharedPreferences? = { null },
  private val maxEntries: Int = MAX_ENTRIES,
  private val maxAgeMillis: Long = MAX_AGE_MILLIS,
  private val now: () -> Long = { System.currentTimeMillis() },
) {
  data class LearnedName(
    val name: String,
    val source: String,
    val learnedAt: Long,
  ) {
    /**
     * Counts two bytes per character plus a fixed overhead: name "Alice" (5) and source "contact"
     * (7) weigh 10 + 14 + 96 = 120.
     */
    fun weightInBytes(): Long =
      (name.length.toLong() shl 1) + (source.length.toLong() shl 1) + ENTRY_OVERHEAD_BYTES
  }

  // The byte budget is always MAX_BYTES, whatever limits the constructor gets, and the cache reads
  // time through the store's own clock, so an injected now also drives expiry.
  private val cache = ByteBoundedLruCache<String, LearnedName>(
    maxBytes = MAX_BYTES,
    sizeOf = { _, entry -> entry.weightInBytes() },
  ).apply { this.now = { this@UnknownCallerNameStore.now() } }
  private val lock = Any()
  // Set after the first load attempt even when there are no preferences or the read fails, so this
  // instance never tries to load again.
  @Volatile private var loaded = false

  suspend fun lookup(phone: String): LearnedName? = withContext(Dispatchers.IO) {
    val key = canonicalKey(phone)
    if (key.isBlank()) return@withContext null
    ensureLoaded()
    cache.get(key)
  }

  // Returns null without touching storage when the number has no key or the trimmed name is blank;
  // otherwise returns the stored entry.
  suspend fun remember(phone: String, name: String, source: String): LearnedName? =
    withContext(Dispatchers.IO) {
      val key = canonicalKey(phone)
      if (key.isBlank()) return@withContext null
      val trimmedName = name.trim()
      if (trimmedName.isBlank()) return@withContext null
      ensureLoaded()
      val entry = LearnedName(
        name = trimmedName,
        source = source,
        learnedAt = now(),
      )
      // Replace any earlier entry for this number.
      cache.remove(key)
      cache.put(key, entry, maxAgeMillis)
      trimToEntryLimit()
      // Writes the full snapshot synchronously, so each call costs more as the number of stored
      // names grows.
      persist()
      entry
    }

  suspend fun forget(phone: String) = withContext(Dispatchers.IO) {
    val key = canonicalKey(phone)
    if (key.isBlank()) return@withContext
    ensureLoaded()
    // Storage is rewritten only when an entry was actually removed.
    if (cache.remove(key) != null) persist()
  }

  /**
   * Empty for blank input; otherwise the shared contact key for the number.
   */
  fun canonicalKey(phone: String): String =
    phone.trim().takeIf { it.isNotEmpty() }?.let(ContactKeyRules::canonicalKey).orEmpty()

  fun size(): Int = cache.size

  private fun ensureLoaded() {
    if (loaded) return
    synchronized(lock) {
      if (loaded) return
      loadLocked()
      loaded = true
    }
  }

  private fun loadLocked() {
    val prefs = prefsProvider() ?: return
    val raw = try {
      prefs.getString(PREFS_KEY, null)
    } catch (t: Exception) {
      SafeLog.w(TAG, "The saved names could not be read", t)
      return
    }
    if (raw.isNullOrBlank()) return
    // Insert oldest first.
    parse(raw).sortedBy { (_, value) -> value.learnedAt }.forEach { (key, value) ->
      val remaining = maxAgeMillis - (now() - value.learnedAt)
      if (remaining > 0) cache.put(key, value, remaining)
    }
    // Saved data can hold more than maxEntries entries; trimming drops the keys that come first in
    // the cache's key order.
    trimToEntryLimit()
  }

  private fun parse(raw: String): List<Pair<String, LearnedName>> {
    val result = mutableListOf<Pair<String, LearnedName>>()
    try {
      val root = JSONObject(raw)
      for (key in root.keys()) {
        // Values that are not objects or have no name are skipped one by one, and a missing
        // learned_at becomes 0, which sorts first on load; any parse exception instead discards
        // every entry.
        val value = root.optJSONObject(key) ?: continue
        val name = value.optString(FIELD_NAME, "")
        if (name.isBlank()) continue
        result += key to LearnedName(
          name = name,
          source = value.optString(FIELD_SOURCE, ""),
          learnedAt = value.optLong(FIELD_LEARNED_AT, 0L),
        )
      }
    } catch (t: Exception) {
      SafeLog.w(TAG, "The saved names could not be understood", t)
      return emptyList()
    }
    return result
  }

  private fun persist(): Unit = synchronized(lock) {
    val prefs = prefsProvider() ?: return
    val raw = try {
      val root = JSONObject()
      cache.snapshot().forEach { (key, value) ->
        root.put(
          key,
          JSONObject().apply {
            put(FIELD_NAME, value.name)
            put(FIELD_SOURCE, value.source)
            put(FIELD_LEARNED_AT, value.learnedAt)
          },
        )
      }
      root.toString()
    } catch (t: Exception) {
      SafeLog.w(TAG, "The names could not be prepared", t)
      return
    }
    try {
      // A failed write is only logged, so the in-memory cache keeps changes that never reached
      // storage.
      prefs.edit().putString(PREFS_KEY, raw).commit()
    } catch (t: Exception) {
      SafeLog.w(TAG, "The names could not be saved", t)
    }
  }

  private fun trimToEntryLimit() {
    val keys = cache.getKeys()
    val excess = keys.size - maxEntries
    // Removes the first excess keys in the cache's key order; with maxEntries 500 and 503 keys,
    // three are dropped.
    if (excess > 0) keys.take(excess).forEach(cache::remove)
  }

  companion object {
    const val PREFS_FILE = "whocaller_unknown_caller_names"
    const val MAX_ENTRIES = 500
    const val MAX_BYTES = 262_144L
    // 180 days.
    const val MAX_AGE_MILLIS = 180L * 24 * 60 * 60 * 1000

    @Volatile private var appContext: Context? = null
    @Volatile private var prefsUnavailable = false

    @Volatile private var shared: UnknownCallerNameStore? = null

    /**
     * A null context reuses whatever context was recorded earlier; with none recorded, the
     * provider yields null and loading and saving are skipped.
     */
    fun shared(context: Context?): UnknownCallerNameStore {
      if (context != null) {
        val applicationContext = context.applicationContext
        val existing = appContext
        if (existing == null) appContext = applicationContext
        else if (existing !== applicationContext) {
          // A different application context replaces the cached store.
          appContext = applicationContext
          shared = null
          prefsUnavailable = false
        }
      }
      shared?.let { return it }
      return synchronized(this) {
        shared ?: UnknownCallerNameStore(
          prefsProvider = { appContext?.let(::encryptedPrefs) },
        ).also { shared = it }
      }
    }

    private fun encryptedPrefs(context: Context): SharedPreferences? {
      // After one failure to open, this flag stops further attempts until a different application
      // context resets it.
      if (prefsUnavailable) return null
      return try {
        SecurePreferencesVault.getEncryptedPrefs(context.applicationContext, PREFS_FILE)
      } catch (t: Throwable) {
        prefsUnavailable = true
        SafeLog.w(TAG, "The encrypted store could not be opened", t)
        null
      }
    }
  }
}
