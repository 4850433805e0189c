/*
 * Keeps encrypted preference stores, each opened once per file name and then served from a cache,
 * and derives two random secrets kept in the sensitive settings store: a per-install hash salt and
 * a database passphrase. Every open passes through openFor, which fills prefsCache through
 * computeIfAbsent and records which thread did the open. warmUp runs that same path on one
 * background daemon thread, and isWarm and awaitWarm report when a later read will no longer
 * block. migrateLegacySensitiveData moves listed keys from two plain preference files into the
 * encrypted store. sha256 with a blank salt needs a context remembered by an earlier call to one
 * of the context-taking methods.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

object SecurePreferencesVault {
    private const val TAG = "SecurePreferencesVault"
    private const val LEGACY_SETTINGS_FILE = "whocaller_local_settings"
    private const val LEGACY_APP_PREFS_FILE = "whocaller_app_prefs"
    private const val SENSITIVE_SETTINGS_FILE = "whocaller_sensitive_settings"
    /**
     * Changing this key makes getOrCreateDatabasePassphrase find nothing stored and generate a new
     * passphrase.
     */
    private const val DATABASE_PASSPHRASE_KEY = "vault_database_passphrase_v1"

    // The random per-install salt used by sha256(). It is stored, encrypted,
    // inside whocaller_sensitive_settings.
    private const val PER_INSTALL_SALT_KEY = "vault_per_install_salt_v1"

    private const val SALT_BYTES = 16
    private const val PASSPHRASE_BYTES = 32
    private const val WARM_UP_THREAD_NAME = "whocaller-vault-warmup"
    // Default time awaitWarm() waits for a store to become warm.
    private const val WARM_UP_WAIT_MS = 5_000L
    /**
     * Sleep between checks in awaitWarm; with the 5000 ms default that is at most about a thousand
     * polls.
     */
    private const val WARM_UP_POLL_MS = 5L

    // Thread.getName() of Android's main (UI) thread, used as a fallback when the
    // main Looper cannot be queried.
    private const val MAIN_THREAD_NAME = "main"

    /**
     * Keys copied from the legacy settings file into the encrypted store by
     * migrateLegacySensitiveData, then removed from the legacy file.
     */
    private val sensitiveKeys = setOf(
        "user_profile_name",
        "user_profile_phone",
        "user_profile_email",
        "user_profile_avatar",
        "user_profile_business",
        "user_profile_org_code",
        "user_profile_crm_enabled",
        "user_profile_business_type",
        "user_profile_industry",
        "user_profile_address",
        "user_profile_website",
        "user_profile_tax_id",
        "user_profile_employee_count",
        "user_profile_country_iso",
        "org_profile_owner_name",
        "org_profile_owner_phone",
        "org_profile_owner_email",
        "app_security_pin",
        "app_biometric_enabled",
        "user_email_locked",
    )

    // Opened stores by file name; every open goes through this map's computeIfAbsent.
    private val prefsCache = ConcurrentHashMap<String, SharedPreferences>()
    /**
     * One generator shared by every randomText call.
     */
    private val randomBytes = SecureRandom()

    // The first application context seen, so the per-install salt can be read
    // without every caller having to pass a context.
    @Volatile
    private var rememberedApplicationContext: Context? = null

    @Volatile
    private var perInstallSaltCache: String? = null

    // Open-lifecycle diagnostics. These run only when an open actually happens
    // (the open itself is a blocking KeyStore round-trip), so they cost nothing on
    // a cache hit.
    private val openCounter = AtomicLong(0L)
    private val mainThreadOpenCounter = AtomicLong(0L)

    @Volatile
    private var lastOpenThreadName: String? = null

    @Volatile
    private var lastOpenOnMainThread = false

    @Volatile
    private var lastMainThreadOpenThreadName: String? = null

    @Volatile
    private var lastMainThreadOpenFileName: String? = null

    // The call stacks of the most recent opens on the main thread, newest first,
    // bounded to the last few.
    private val mainThreadOpenHistory = CopyOnWriteArrayList<String>()

    // Files whose warm-up is currently scheduled or running.
    private val warmUpInFlight = ConcurrentHashMap<String, Boolean>()
    /**
     * Created on the first warmUp; its single daemon thread runs warm-ups one after another and
     * does not keep the process alive.
     */
    private val warmUpExecutor by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, WARM_UP_THREAD_NAME).apply { isDaemon = true }
        }
    }

    /**
     * Passes the application context, so the opener and the remembered context get the application
     * rather than the caller's component.
     */
    fun getSensitivePrefs(context: Context): SharedPreferences {
        val appContext = context.applicationContext
        return getEncryptedPrefs(appContext, SENSITIVE_SETTINGS_FILE)
    }

    /**
     * Copies a listed key only when the encrypted store lacks it, so values already there win and
     * a repeat run copies nothing. Any failure is logged and swallowed, so callers get no result.
     */
    fun migrateLegacySensitiveData(context: Context) {
        val appContext = context.applicationContext
        try {
            val legacySettings = appContext.getSharedPreferences(LEGACY_SETTINGS_FILE, Context.MODE_PRIVATE)
            val sensitivePrefs = getSensitivePrefs(appContext)
            val editor = sensitivePrefs.edit()
            var changed = false

            sensitiveKeys.forEach { key ->
                if (!sensitivePrefs.contains(key) && legacySettings.contains(key)) {
                    when (val value = legacySettings.all[key]) {
                        is String -> editor.putString(key, value)
                        is Boolean -> editor.putBoolean(key, value)
                        is Int -> editor.putInt(key, value)
                        is Long -> editor.putLong(key, value)
                        is Float -> editor.putFloat(key, value)
                        is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                    }
                    changed = true
                }
            }

            // contains() reads the committed store, not the pending editor, so if the loop above
            // staged user_profile_phone too, this later put replaces it in the same commit.
            val appPrefs = appContext.getSharedPreferences(LEGACY_APP_PREFS_FILE, Context.MODE_PRIVATE)
            val legacyPhone = appPrefs.getString("user_phone", "").orEmpty()
            if (!sensitivePrefs.contains("user_profile_phone") && legacyPhone.isNotBlank()) {
                editor.putString("user_profile_phone", legacyPhone)
                changed = true
            }

            // commit() writes synchronously, so the copies are in the encrypted store before the
            // legacy keys are removed below.
            if (changed) {
                editor.commit()
            }

            // Removes every listed key from the legacy file on each call, whether or not it was
            // copied.
            legacySettings.edit().apply {
                sensitiveKeys.forEach { remove(it) }
            }.commit()
            // Checked after the commit, so user_phone is dropped only once the encrypted store
            // holds a profile phone.
            if (sensitivePrefs.contains("user_profile_phone")) {
                appPrefs.edit().remove("user_phone").commit()
            }
        } catch (exc: Exception) {
            SafeLog.e(TAG, "Sensitive preference migration deferred", exc)
        }
    }

    /**
     * The first call, on whatever thread, does the blocking open; later calls return the cached
     * instance.
     */
    fun getEncryptedPrefs(context: Context, fileName: String): SharedPreferences {
        rememberApplicationContext(context)
        return openFor(fileName) { storeOpener(context.applicationContext, fileName) }
    }

    /**
     * Opens the encrypted store off the caller's thread so that the first foreground
     * read never has to. A warm-up already in flight for [fileName] is not started again.
     */
    fun warmUp(context: Context, fileName: String = SENSITIVE_SETTINGS_FILE) {
        val appContext = context.applicationContext
        rememberApplicationContext(appContext)
        // putIfAbsent returns the earlier mark when a warm-up is already pending for this file, so
        // a duplicate call returns at once; the mark is cleared in finally or when submission
        // fails.
        if (warmUpInFlight.putIfAbsent(fileName, true) != null) {
            return
        }
        try {
            // openFor on an already-cached file is just a map lookup, so warming a warm store
            // costs almost nothing.
            warmUpExecutor.execute {
                try {
                    openFor(fileName) { storeOpener(appContext, fileName) }
                    if (fileName == SENSITIVE_SETTINGS_FILE) {
                        // The per-install salt rides along so that reading it later
                        // does not need a store open either.
                        runCatching { perInstallSalt(appContext) }
                    }
                    SafeLog.d(TAG, "The encrypted store is open and warm")
                } catch (exc: Exception) {
                    SafeLog.w(
                        TAG,
                        "The encrypted store could not be opened off the main thread: " +
                            "${exc.javaClass.simpleName}",
                        exc,
                    )
                } finally {
                    warmUpInFlight.remove(fileName)
                }
            }
        } catch (exc: Exception) {
            // Clears the mark when execute throws, so a later warmUp can try again.
            warmUpInFlight.remove(fileName)
            SafeLog.w(
                TAG,
                "The encrypted store warm-up could not be started: ${exc.javaClass.simpleName}",
                exc,
            )
        }
    }

    /**
     * True once [fileName] has been opened and is ready to be read without any
     * blocking work.
     */
    fun isWarm(fileName: String = SENSITIVE_SETTINGS_FILE): Boolean {
        return prefsCache.containsKey(fileName)
    }

    /**
     * Waits until [fileName] has been opened by someone else. Returns false if the
     * timeout elapsed first, in which case the caller must treat the read as
     * not-ready rather than block on it.
     */
    fun awaitWarm(
        fileName: String = SENSITIVE_SETTINGS_FILE,
        timeoutMs: Long = WARM_UP_WAIT_MS,
    ): Boolean {
        // nanoTime is monotonic, so wall-clock changes do not move the deadline; 5000 ms adds
        // 5,000,000,000 ns to now.
        val deadlineNanos = System.nanoTime() + timeoutMs * 1_000_000L
        // Only watches the cache and never opens the store itself, so another thread, such as the
        // warm-up, must be doing the open.
        while (!prefsCache.containsKey(fileName)) {
            if (System.nanoTime() >= deadlineNanos) {
                return false
            }
            try {
                Thread.sleep(WARM_UP_POLL_MS)
            } catch (exc: InterruptedException) {
                // Restores the interrupt flag for the caller and reports whether the store happens
                // to be open, instead of waiting further.
                Thread.currentThread().interrupt()
                return prefsCache.containsKey(fileName)
            }
        }
        return true
    }

    /** Total number of times an encrypted store has actually been opened. */
    val openCount: Long
        get() = openCounter.get()

    /** How many of those opens happened on the main (UI) thread. */
    val mainThreadOpenCount: Long
        get() = mainThreadOpenCounter.get()

    /** Thread name of the most recent open. */
    val lastOpenThread: String?
        get() = lastOpenThreadName

    /** Whether the most recent open ran on the main (UI) thread. */
    val lastOpenWasOnMainThread: Boolean
        get() = lastOpenOnMainThread

    /** Thread name of the most recent MAIN-thread open, or null if there has been none. */
    val lastMainThreadOpenThread: String?
        get() = lastMainThreadOpenThreadName

    /** Name of the store whose open most recently ran on the main thread. */
    val lastMainThreadOpenFile: String?
        get() = lastMainThreadOpenFileName

    /**
     * The call stack of the most recent MAIN-thread open. Null when the vault has
     * never been opened there.
     */
    val lastMainThreadOpenTrace: String?
        get() = mainThreadOpenHistory.firstOrNull()

    /** Up to the last few main-thread opens, newest first. */
    fun mainThreadOpenTraces(): List<String> = mainThreadOpenHistory.toList()

    // Every open of an encrypted store goes through this method. computeIfAbsent
    // keeps it to once per file, and the open is recorded for the diagnostics above.
    private fun openFor(fileName: String, opener: () -> SharedPreferences): SharedPreferences {
        // A cache hit returns here without entering computeIfAbsent.
        prefsCache[fileName]?.let { return it }
        // computeIfAbsent runs the lambda at most once for an absent key while other callers of
        // that key wait, so the file shows up in the cache only after the open finished. If opener
        // throws, nothing is stored and the next call tries again.
        return prefsCache.computeIfAbsent(fileName) {
            try {
                recordOpen(fileName)
            } catch (exc: Exception) {
                // Defensive backstop: the diagnostics must never abort an open.
                SafeLog.w(TAG, "The open of the encrypted store could not be recorded")
            }
            opener()
        }
    }

    /**
     * Every open bumps the total and the last thread; the main-thread fields and stack history
     * change only when isMainThread is true.
     */
    private fun recordOpen(fileName: String) {
        val thread = Thread.currentThread()
        val onMainThread = isMainThread()
        openCounter.incrementAndGet()
        lastOpenThreadName = thread.name
        lastOpenOnMainThread = onMainThread
        if (!onMainThread) {
            return
        }
        mainThreadOpenCounter.incrementAndGet()
        lastMainThreadOpenThreadName = thread.name
        lastMainThreadOpenFileName = fileName
        // Keep only the newest few stacks.
        val offendingTrace = openingStack()
        // Inserting at index 0 keeps the list newest first; with a limit of 8, the ninth
        // main-thread open pushes out the oldest.
        mainThreadOpenHistory.add(0, offendingTrace)
        while (mainThreadOpenHistory.size > MAIN_THREAD_TRACE_HISTORY) {
            mainThreadOpenHistory.removeAt(mainThreadOpenHistory.size - 1)
        }
        SafeLog.w(
            TAG,
            "The encrypted store '$fileName' was opened on the main thread. " +
                "Open it off the main thread so the screen does not wait for the KeyStore. " +
                "Opened from: $offendingTrace",
        )
    }

    private fun openingStack(): String {
        // Throwable().stackTrace captures the current stack without throwing anything.
        val frames = Throwable().stackTrace.toList()
        // Drop the frames inside this class — including its lambdas — so the
        // head of the trace is the call site that read preferences on the UI thread.
        val relevant = frames.filterNot {
            // Nested and lambda classes of the object carry a $ suffix on its name, which is why
            // the prefix test is needed beyond the exact match.
            it.className == VAULT_CLASS_NAME ||
                it.className.startsWith("$VAULT_CLASS_NAME$")
        }.ifEmpty { frames }
        // Keeps at most 16 frames, innermost caller first, each as Class.method(File:line) joined
        // by " <- ".
        return relevant.take(STACK_FRAMES_KEPT).joinToString(" <- ") {
            "${it.className}.${it.methodName}(${it.fileName ?: "Unknown"}:${it.lineNumber})"
        }
    }

    private fun isMainThread(): Boolean {
        val thread = Thread.currentThread()
        // Comparing against the main Looper's thread is the strongest signal; the
        // name check covers the case where the Looper cannot be queried.
        val mainLoopQuery = runCatching { Looper.getMainLooper() }.getOrNull()
        val mainLooperThread = mainLoopQuery?.let { runCatching { it.thread }.getOrNull() }
        // Identity comparison with the Looper's thread; either test alone counts, so any thread
        // named main also counts as the main thread.
        return mainLooperThread === thread || thread.name == MAIN_THREAD_NAME
    }

    private const val MAIN_THREAD_TRACE_HISTORY = 8
    private const val STACK_FRAMES_KEPT = 16
    /**
     * Must equal the object's fully qualified name for openingStack's filter; a rename or package
     * move that skips this string leaves vault frames in traces.
     */
    private const val VAULT_CLASS_NAME = "com.example.util.SecurePreferencesVault"

    /**
     * Each open reads this property, which defaults to openEncryptedStore.
     */
    @Volatile
    private var storeOpener: (Context, String) -> SharedPreferences = ::openEncryptedStore

    /**
     * Builds or loads an AES256-GCM master key and opens the file with AES256-SIV encrypted keys
     * and AES256-GCM encrypted values. Any failure becomes IllegalStateException, so no plain
     * store is returned and openFor caches nothing for that file.
     */
    private fun openEncryptedStore(context: Context, fileName: String): SharedPreferences {
        val appContext = context.applicationContext
        return try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                fileName,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (exc: Exception) {
            val message =
                "Hardware KeyStore unavailable; refusing to create an insecure preference store: ${exc.javaClass.simpleName}"
            SafeLog.e(TAG, message, exc)
            throw IllegalStateException("Encrypted preferences unavailable", exc)
        }
    }

    /**
     * The random per-install salt used by [sha256]. It is generated once and
     * persisted in the encrypted sensitive settings.
     */
    fun perInstallSalt(context: Context): String {
        // Double-checked: the lock-free read serves the usual case, and the second read under the
        // lock stops two threads from each generating a salt.
        perInstallSaltCache?.let { return it }
        synchronized(this) {
            perInstallSaltCache?.let { return it }
            val appContext = context.applicationContext
            rememberApplicationContext(appContext)
            val prefs = getSensitivePrefs(appContext)
            val existing = prefs.getString(PER_INSTALL_SALT_KEY, "").orEmpty()
            if (existing.isNotBlank()) {
                perInstallSaltCache = existing
                return existing
            }
            val generated = randomText(SALT_BYTES)
            // commit() writes synchronously; the read-back returns what the store holds, and the
            // generated value is used if that read comes back blank.
            prefs.edit().putString(PER_INSTALL_SALT_KEY, generated).commit()
            val persisted = prefs.getString(PER_INSTALL_SALT_KEY, "").orEmpty()
            val resolved = persisted.ifBlank { generated }
            perInstallSaltCache = resolved
            return resolved
        }
    }

    /**
     * madeNow is true only when this call generated and stored the passphrase, false when it was
     * already in the store.
     */
    data class DatabasePassphrase(val value: String, val madeNow: Boolean)

    /**
     * Holds the same object lock as perInstallSalt, so concurrent first calls cannot produce two
     * passphrases; a first call may also open the store while holding that lock.
     */
    fun getOrCreateDatabasePassphrase(context: Context): DatabasePassphrase = synchronized(this) {
        val appContext = context.applicationContext
        rememberApplicationContext(appContext)
        val prefs = getSensitivePrefs(appContext)
        val existing = prefs.getString(DATABASE_PASSPHRASE_KEY, "").orEmpty()
        if (existing.isNotBlank()) {
            DatabasePassphrase(existing, false)
        } else {
            val generated = randomText(PASSPHRASE_BYTES)
            prefs.edit().putString(DATABASE_PASSPHRASE_KEY, generated).commit()
            val persisted = prefs.getString(DATABASE_PASSPHRASE_KEY, "").orEmpty()
            DatabasePassphrase(persisted.ifBlank { generated }, true)
        }
    }

    /**
     * Salted SHA-256 as lowercase hex. A blank [salt] means the per-install salt.
     */
    fun sha256(input: String, salt: String = ""): String {
        // A blank salt, including the default, selects the per-install salt, which throws
        // IllegalStateException when it is not cached and no context has been remembered.
        val effectiveSalt = salt.ifBlank { perInstallSaltOfThisInstall() }
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            // Salt, a colon and the input are hashed as bytes in the platform default charset,
            // UTF-8 on Android; salt "ab" with input "x" hashes the bytes of "ab:x".
            val bytes = "$effectiveSalt:$input".toByteArray()
            // Each byte, negative ones included, formats as two lowercase hex digits, so the
            // result is always 64 characters.
            return digest.digest(bytes).joinToString("") { "%02x".format(it) }
        } catch (exc: Exception) {
            // Only failures inside the try are wrapped here; a salt lookup failure above
            // propagates unchanged.
            throw IllegalStateException("SHA-256 unavailable", exc)
        }
    }

    /**
     * Compares a freshly derived hash against a stored one, ignoring case, using
     * the given salt or, when blank, the per-install salt.
     */
    fun matchesCurrentSalt(input: String, storedHash: String, salt: String = ""): Boolean {
        // Case-insensitive, so a stored hash in uppercase hex still matches.
        return sha256(input, salt).equals(storedHash, ignoreCase = true)
    }

    /**
     * The hash a new entry gets: the same salted hash that [matchesCurrentSalt]
     * compares against.
     */
    fun hashWithCurrentSalt(input: String, salt: String = ""): String {
        return sha256(input, salt)
    }

    // Uses the remembered application context; fails if no context has been seen yet.
    private fun perInstallSaltOfThisInstall(): String {
        // Cache first, so once the salt is known no remembered context is needed.
        perInstallSaltCache?.let { return it }
        val appContext = rememberedApplicationContext
            ?: throw IllegalStateException("The salt of this install is not ready yet")
        return perInstallSalt(appContext)
    }

    /**
     * Keeps only the first context seen; later calls never replace it, and it is always the
     * application context.
     */
    private fun rememberApplicationContext(context: Context) {
        if (rememberedApplicationContext == null) {
            rememberedApplicationContext = context.applicationContext
        }
    }

    /**
     * Base64 without line breaks of fresh random bytes, padding kept: 16 bytes give 24 characters,
     * 32 give 44.
     */
    private fun randomText(bytes: Int): String {
        val value = ByteArray(bytes)
        randomBytes.nextBytes(value)
        return Base64.encodeToString(value, Base64.NO_WRAP)
    }
}
