/*
 * Keeps a per-contact mapping from phone keys to ringtone Uri strings in an in-memory map that is
 * loaded once from an encrypted preferences file and rewritten as one JSON string after every
 * change. attach binds the application context and starts a background load, and synchronous
 * readers load on demand if that load has not finished. appContextOrNull can find the context when
 * attach was never called. Every load and every read-modify-write with its disk write runs inside
 * synchronized(lock), through ensureLoadedLocked and persistLocked. The volatile map is replaced
 * as a whole rather than mutated, so readers without the lock see either the old map or the new
 * one. Lookups try the canonical key and then the normalized key, and removals drop both.
 */
package com.example.util

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.example.data.model.ContactKeyRules
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Per-contact custom ringtone store.
 *
 * Entries are kept in encrypted preferences as a JSON object and cached in
 * memory. `hasCustomFor` and `ringtoneUriOrNull` load synchronously if the
 * cache hasn't been populated yet.
 *
 * Each entry maps a phone key to a `Uri.toString()` that points at either:
 *   - a `content://` document the user picked (held with a persistable
 *     read permission)
 *   - `android.resource://<pkg>/raw/cyberage_holographic_ringtone`
 *     (the bundled sound)
 *
 * UI-facing methods `setFor`, `clear` and `uriFor` are `suspend`.
 */
object CustomRingtoneStore {

    private const val TAG = "CustomRingtoneStore"
    private const val PREFS_FILE = "whocaller_custom_ringtones"
    private const val PREFS_KEY = "custom_ringtones"

    /** Display label used in picker UI for the bundled default. */
    const val BUILT_IN_LABEL = "Cyberage Holographic"
    /** Resource name (without extension) under `res/raw/`. */
    const val BUILT_IN_RESOURCE_NAME = "cyberage_holographic_ringtone"

    /** Application context, set by [attach]. */
    @Volatile private var appContext: Context? = null

    /** Phone key → ringtone Uri's string form. */
    @Volatile private var ringtones: Map<String, String> = emptyMap()

    /**
     * loaded turns true once a load attempt ends, even one where the store could not be opened, so
     * later reads skip the disk; attach clears it when the context changes.
     */
    @Volatile private var loaded: Boolean = false
    @Volatile private var loadFailed: Boolean = false
    /**
     * Holding one lock across load, change and persist stops two concurrent edits from each
     * starting from the same old map and losing one change.
     */
    private val lock = Any()
    /**
     * The SupervisorJob keeps one failed background load or forget from cancelling the others.
     */
    private val readScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Returns the canonical lookup key for a phone number. */
    fun canonicalKey(phone: String): String {
        val trimmed = phone.trim()
        // If ContactKeyRules yields blank, the trimmed input is used, so any non-blank number
        // gives a non-blank key; only empty or whitespace-only input gives blank, which callers
        // treat as no number.
        return ContactKeyRules.canonicalKey(trimmed).ifBlank { trimmed }
    }

    private fun storedKeysFor(phone: String): List<String> {
        // A linked set keeps the canonical key first and drops the normalized key when the two are
        // equal, so lookups prefer the canonical entry.
        val keys = linkedSetOf<String>()
        val canonical = canonicalKey(phone)
        if (canonical.isNotBlank()) keys += canonical
        // A normalization failure is logged and gives no second key, so lookup still works on the
        // canonical key alone.
        val normalized = runCatching { PhoneNumberNormalizer.normalize(phone.trim()) }
            .onFailure { SafeLog.w(TAG, "The older key of a number could not be read", it) }
            .getOrDefault("")
        if (normalized.isNotBlank()) keys += normalized
        return keys.toList()
    }

    private fun storedUriFor(phone: String): Uri? {
        // The first key that has an entry decides the result, so a value under the canonical key
        // wins; a stored string that fails to parse ends the search with null instead of trying
        // the next key.
        storedKeysFor(phone).forEach { key ->
            ringtones[key]?.let { value ->
                return try {
                    Uri.parse(value)
                } catch (e: Exception) {
                    SafeLog.w(TAG, "The saved sound could not be read", e)
                    null
                }
            }
        }
        return null
    }

    /** Binds the store to the application context and loads it in the background. */
    fun attach(context: Context) {
        val app = context.applicationContext
        // A different application context clears both flags so the map is reread for it, while the
        // same context reloads only if no load has completed; a second attach after a finished
        // load launches nothing.
        val needsReload = synchronized(lock) {
            if (appContext !== app) {
                appContext = app
                loaded = false
                loadFailed = false
                true
            } else !loaded
        }
        if (needsReload) {
            // The load runs on readScope so attach returns at once; a reader that arrives first
            // loads synchronously, and the loaded check makes whichever loader comes second a
            // no-op.
            readScope.launch {
                synchronized(lock) { ensureLoadedLocked() }
            }
        }
    }

    fun appContextOrNull(): Context? {
        val current = appContext
        if (current != null) return current
        // Without attach, asks android.app.ActivityThread.currentApplication through reflection;
        // any exception, or a result that is not a Context, gives null and the caller skips its
        // work.
        val fromAppGlobals = try {
            val activityThread = Class.forName("android.app.ActivityThread")
            activityThread.getDeclaredMethod("currentApplication").invoke(null) as? Context
        } catch (e: Exception) {
            SafeLog.w(TAG, "The app could not be reached", e)
            null
        }
        if (fromAppGlobals == null) return null
        // attach also starts the background load, so a store first reached this way is bound and
        // loaded as if attach had been called.
        attach(fromAppGlobals)
        return fromAppGlobals.applicationContext
    }

    /** Canonical id of the bundled default. */
    fun builtInUri(context: Context): Uri {
        // Built from the package name, so the string differs per package; isBuiltIn checks only
        // the scheme prefix and the raw-name suffix, whatever package sits between them.
        return Uri.parse(
            "android.resource://${context.packageName}/raw/$BUILT_IN_RESOURCE_NAME",
        )
    }

    /** True iff [uri] points at the bundled asset. */
    fun isBuiltIn(uri: Uri?): Boolean {
        if (uri == null) return false
        val uriText = uri.toString()
        return uriText.startsWith("android.resource://") &&
            uriText.endsWith("/raw/$BUILT_IN_RESOURCE_NAME")
    }

    /**
     * Returns true if [uri] can actually be opened: a raw resource that
     * exists, a non-empty file, or a content document the provider still
     * lets us read.
     */
    fun canOpen(context: Context, uri: Uri): Boolean {
        return try {
            // Lowercasing makes the scheme match regardless of case; a null scheme falls to else
            // and gives false.
            when (uri.scheme?.lowercase()) {
                "android.resource" -> {
                    val name = uri.lastPathSegment.orEmpty()
                    if (name.isBlank()) return false
                    // The last path segment is looked up as a raw resource in this app's own
                    // package, and getIdentifier returns 0 when none exists.
                    context.resources.getIdentifier(name, "raw", context.packageName) != 0
                }
                "file" -> {
                    val path = uri.path.orEmpty()
                    if (path.isBlank()) return false
                    val file = File(path)
                    // A zero-length file counts as not openable.
                    file.exists() && file.length() > 0L
                }
                "content" -> {
                    // Opening and at once closing a descriptor shows the provider still allows
                    // reading; a null descriptor or any exception, such as a revoked grant, gives
                    // false.
                    context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false
                }
                else -> false
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The sound could not be reached", e)
            false
        }
    }

    /** Remove this contact's custom sound without surfacing disk errors to Main. */
    fun forget(phone: String) {
        // Keys are worked out on the caller's thread and the rest runs on readScope, so forget
        // returns at once and errors reach only the log.
        val keys = storedKeysFor(phone)
        if (keys.isEmpty()) return
        readScope.launch {
            synchronized(lock) {
                ensureLoadedLocked()
                var previousStored: String? = null
                var updated = ringtones
                // Every key for the number is removed; previousStored keeps the first value found
                // in key order, and only that one has its grant released.
                keys.forEach { key ->
                    updated[key]?.let { previousStored = previousStored ?: it }
                    updated = updated - key
                }
                // When neither key had an entry, neither the field nor the disk is touched.
                if (previousStored != null) {
                    ringtones = updated
                    // Without a context the in-memory removal stays but is not persisted.
                    appContext?.also { ctx ->
                        persistLocked(ctx, updated)
                        releaseReadPermission(ctx, previousStored!!)
                    }
                }
            }
        }
    }

    /** Associate [uri] with [phone]. Suspends briefly while writing to disk. */
    suspend fun setFor(phone: String, uri: Uri) {
        // Only the canonical key is written, and storedUriFor checks that key first, so it takes
        // precedence over any entry under the normalized key.
        val key = canonicalKey(phone)
        if (key.isBlank()) {
            SafeLog.w(TAG, "The sound was not saved because the number was empty")
            return
        }
        val ctx = appContextOrNull()
        if (ctx == null) {
            SafeLog.w(TAG, "The sound was not saved because the app could not be reached")
            return
        }
        // The grant is taken before the write; a failure is only logged and the Uri is still
        // stored.
        holdReadPermission(ctx, uri)
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                ensureLoadedLocked()
                // The + operator builds a new map that replaces any earlier value for this key,
                // and the field is swapped to it before the disk write.
                val previous = ringtones[key]
                val next = ringtones + (key to uri.toString())
                ringtones = next
                persistLocked(ctx, next)
                previous?.let { releaseReadPermission(ctx, it) }
            }
        }
    }

    /** Returns the stored ringtone Uri, or null if none. */
    suspend fun uriFor(phone: String): Uri? = withContext(Dispatchers.IO) {
        ringtoneUriOrNull(phone)
    }

    /**
     * Synchronous reader — loads the on-disk value first if it hasn't
     * been loaded already.
     */
    fun ringtoneUriOrNull(phone: String): Uri? {
        // Blank input returns null before any load is attempted.
        if (canonicalKey(phone).isBlank()) return null
        // Load synchronously so callers that run before attach() finished
        // still get the stored answer.
        ensureLoaded()
        // If the load found no context or no store, the map is empty and this returns null.
        return storedUriFor(phone)
    }

    /** Remove this contact's custom ringtone. */
    suspend fun clear(phone: String) {
        val keys = storedKeysFor(phone)
        if (keys.isEmpty()) {
            SafeLog.w(TAG, "The sound was not cleared because the number was empty")
            return
        }
        // Unlike forget, clear persists even when nothing was stored, and it returns only after
        // the commit.
        val ctx = appContextOrNull() ?: return
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                ensureLoadedLocked()
                var previousStored: String? = null
                var updated = ringtones
                keys.forEach { key ->
                    updated[key]?.let { previousStored = previousStored ?: it }
                    updated = updated - key
                }
                ringtones = updated
                persistLocked(ctx, updated)
                if (previousStored != null) releaseReadPermission(ctx, previousStored!!)
            }
        }
    }

    /** Synchronous convenience for callers that can't easily go suspending. */
    fun hasCustomFor(phone: String): Boolean {
        // Blank input returns false without loading.
        if (canonicalKey(phone).isBlank()) return false
        ensureLoaded()
        val keys = storedKeysFor(phone)
        return keys.isNotEmpty() && keys.any { ringtones.containsKey(it) }
    }

    // ── Internals ───────────────────────────────────────────────────────

    /**
     * Idempotent first-load. Called from any of the read paths above.
     * Cheap after the first time (just an `if (loaded) return`).
     */
    private fun ensureLoaded() {
        // The unlocked check keeps repeat reads cheap; ensureLoadedLocked checks again under the
        // lock.
        if (loaded) return
        // Best-effort: if we don't have appContext yet, fall through with
        // an empty map; caller will retry next time something asks.
        if (appContext == null) appContextOrNull()
        if (appContext == null) {
            loadFailed = true
            return
        }
        synchronized(lock) {
            ensureLoadedLocked()
        }
    }

    private fun ensureLoadedLocked() {
        if (loaded) return
        val ctx = appContext
        if (ctx == null) {
            loadFailed = true
            return
        }
        // An unopenable store marks the load done with an empty map so reads stop retrying; only
        // attach with a new context starts another attempt.
        val prefs = encryptedPrefs(ctx) ?: run {
            // Fall back to the failure sentinel so we don't try every time.
            ringtones = emptyMap()
            loaded = true
            loadFailed = true
            return
        }
        // A failed read is logged and treated as nothing stored, since parse(null) gives an empty
        // map.
        val raw = try {
            prefs.getString(PREFS_KEY, null)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The saved sounds could not be read", e)
            null
        }
        ringtones = parse(raw)
        loaded = true
        loadFailed = false
    }

    private fun parse(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        return try {
            val stored = JSONObject(raw)
            val out = HashMap<String, String>()
            val keys = stored.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = stored.optString(key, "")
                if (key.isNotBlank() && value.isNotBlank()) out[key] = value
            }
            out
        } catch (e: Exception) {
            SafeLog.w(TAG, "The saved sounds could not be understood", e)
            emptyMap()
        }
    }

    /**
     * Must be called while holding [lock]. Writes are done in the
     * calling thread (caller is supposed to be on Dispatchers.IO).
     */
    private fun persistLocked(ctx: Context, map: Map<String, String>) {
        // If the store cannot be opened, the in-memory change stays but nothing is written.
        val prefs = encryptedPrefs(ctx) ?: return
        val raw = try {
            val json = JSONObject()
            for ((k, v) in map) json.put(k, v)
            json.toString()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The chosen sounds could not be prepared", e)
            return
        }
        try {
            // commit writes synchronously, which is why every caller runs this on the IO
            // dispatcher; only thrown exceptions are logged.
            prefs.edit().putString(PREFS_KEY, raw).commit()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The chosen sounds could not be saved", e)
        }
    }

    private fun encryptedPrefs(ctx: Context): SharedPreferences? {
        return try {
            SecurePreferencesVault.getEncryptedPrefs(ctx.applicationContext, PREFS_FILE)
        } catch (e: Exception) {
            SafeLog.w(TAG, "The encrypted store could not be opened", e)
            null
        }
    }

    private fun holdReadPermission(ctx: Context, uri: Uri) {
        // Only content Uris carry grants, so resource and file Uris are skipped; the comparison
        // ignores case.
        if (!uri.scheme.equals(ContentResolver.SCHEME_CONTENT, true)) return
        try {
            ctx.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (e: Exception) {
            SafeLog.w(TAG, "The chosen sound could not be held for later", e)
        }
    }

    private fun releaseReadPermission(ctx: Context, stored: String) {
        val uri = try {
            Uri.parse(stored)
        } catch (e: Exception) {
            null
        }
        // A stored string that does not parse, or is not a content Uri, has no grant to release.
        if (uri == null || !uri.scheme.equals(ContentResolver.SCHEME_CONTENT, true)) return
        // A Uri still stored for another contact keeps its grant.
        if (ringtones.containsValue(stored)) return
        try {
            ctx.contentResolver.releasePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (e: Exception) {
            SafeLog.w(TAG, "The chosen sound could not be released", e)
        }
    }
}
