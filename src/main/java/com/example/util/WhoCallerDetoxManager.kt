/*
 * Keeps a temporary app-lock session in a private preference store and answers questions about it.
 * startDetox, writeState and stopDetox write the same four keys that readState reads back into a
 * DetoxState. The pure overloads taking a state and a time decide running, remaining time and
 * locking; the Context overloads read the store and use the current clock. Expiry is worked out
 * when the state is read, so a timed session that has ended stays stored as running until
 * stopDetox is called. The rest builds the list of candidate apps and their display names.
 */
package com.example.util

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Owns the persisted state of the temporary detox session.
 */
object WhoCallerDetoxManager {
    private const val TAG = "WhoCallerDetoxManager"

    /**
     * These keys are shared by readState, writeState, startDetox and stopDetox, so renaming one
     * strands the values already saved under the old name.
     */
    private const val KEY_RUNNING = "detox_running"
    private const val KEY_END_AT = "detox_end_at"
    private const val KEY_OPEN_ENDED = "detox_open_ended"
    private const val KEY_PACKAGES = "detox_locked_packages"

    /**
     * The 0 choice means open-ended: startDetox treats any value of 0 or less that way, and
     * durationLabel gives 0 its own text.
     */
    val DURATION_CHOICES_MINUTES: List<Int> = listOf(30, 60, 120, 240, 0)
    const val UNTIL_TURNED_OFF = "Until you turn it off"

    data class DetoxAppOption(
        val packageName: String,
        val label: String,
        val installed: Boolean = false
    )

    /**
     * The default instance stands for "no session" and is what readState returns when the store is
     * missing or cannot be read.
     */
    data class DetoxState(
        val running: Boolean = false,
        val endAtMillis: Long = 0L,
        val openEnded: Boolean = false,
        val lockedPackages: Set<String> = emptySet()
    )

    private val CORE_SOCIAL_APPS = listOf(
        DetoxAppOption("com.facebook.katana", "Facebook"),
        DetoxAppOption("com.instagram.android", "Instagram"),
        DetoxAppOption("com.google.android.youtube", "YouTube")
    )

    private val EXTRA_SOCIAL_APPS = listOf(
        DetoxAppOption("com.whatsapp", "WhatsApp"),
        DetoxAppOption("com.twitter.android", "X")
    )

    /**
     * An open-ended session stays running until stopped. A timed one ends once nowMillis reaches
     * endAtMillis, which is excluded.
     */
    fun isDetoxRunning(state: DetoxState, nowMillis: Long): Boolean {
        if (!state.running) return false
        if (state.openEnded) return true
        return nowMillis < state.endAtMillis
    }

    fun remainingDetoxMillis(state: DetoxState, nowMillis: Long): Long {
        if (!isDetoxRunning(state, nowMillis)) return 0L
        // Long.MAX_VALUE marks an open-ended session, and formatRemaining turns that value into
        // UNTIL_TURNED_OFF.
        if (state.openEnded) return Long.MAX_VALUE
        return (state.endAtMillis - nowMillis).coerceAtLeast(0L)
    }

    fun isPackageLocked(state: DetoxState, packageName: String, nowMillis: Long): Boolean {
        // A blank name is never locked, matching startDetox, which drops blank names before
        // saving.
        if (packageName.isBlank()) return false
        if (!isDetoxRunning(state, nowMillis)) return false
        return packageName in state.lockedPackages
    }

    fun formatRemaining(millis: Long): String {
        if (millis == Long.MAX_VALUE) return UNTIL_TURNED_OFF
        if (millis <= 0L) return "Time is up"

        // Whole seconds are truncated, so 999 ms shows as "0s". For example, 3_725_000 ms is 3725
        // s, which is 1 h, 2 m and 5 s, and shows as "1h 02m".
        val totalSeconds = millis / 1000L
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L

        return when {
            // Seconds are hidden once an hour is reached. Below an hour, 65_000 ms shows as "1m
            // 05s".
            hours > 0L -> "${hours}h ${minutes.toString().padStart(2, '0')}m"
            minutes > 0L -> "${minutes}m ${seconds.toString().padStart(2, '0')}s"
            else -> "${seconds}s"
        }
    }

    fun formatClockTime(millis: Long): String {
        // A new formatter is built on each call, using the device's default locale and time zone.
        return SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(millis))
    }

    fun durationLabel(minutes: Int): String {
        return when (minutes) {
            0 -> "Until I turn it off"
            30 -> "30 minutes"
            60 -> "1 hour"
            120 -> "2 hours"
            240 -> "4 hours"
            else -> "$minutes minutes"
        }
    }

    /**
     * When the private store cannot be opened, Detox treats the data as empty.
     */
    private fun privateStore(context: Context): SharedPreferences? {
        return try {
            SecurePreferencesVault.getSensitivePrefs(context)
        } catch (t: Throwable) {
            SafeLog.e(TAG, "The private store could not be opened on this phone", t)
            null
        }
    }

    fun readState(context: Context): DetoxState {
        // Callers cannot tell a missing store from a stored inactive session, because both come
        // back as the default state.
        val prefs = privateStore(context) ?: return DetoxState()
        return try {
            DetoxState(
                running = prefs.getBoolean(KEY_RUNNING, false),
                endAtMillis = prefs.getLong(KEY_END_AT, 0L),
                openEnded = prefs.getBoolean(KEY_OPEN_ENDED, false),
                lockedPackages = prefs.getStringSet(KEY_PACKAGES, emptySet()).orEmpty().toSet()
            )
        } catch (t: Throwable) {
            SafeLog.e(TAG, "The Detox session could not be read on this phone", t)
            DetoxState()
        }
    }

    fun writeState(context: Context, state: DetoxState) {
        // With no store, nothing is saved and the caller is not told.
        val prefs = privateStore(context) ?: return
        try {
            prefs.edit()
                .putBoolean(KEY_RUNNING, state.running)
                .putLong(KEY_END_AT, state.endAtMillis)
                .putBoolean(KEY_OPEN_ENDED, state.openEnded)
                .putStringSet(KEY_PACKAGES, state.lockedPackages.toSet())
                .apply()
        } catch (t: Throwable) {
            SafeLog.e(TAG, "The Detox session could not be saved on this phone", t)
        }
    }

    fun startDetox(
        context: Context,
        lockedPackages: Set<String>,
        durationMinutes: Int,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // Blank names are removed first. If none remain, nothing is written and false is returned.
        val cleanPackages = lockedPackages.filter { it.isNotBlank() }.toSet()
        if (cleanPackages.isEmpty()) return false

        val isOpenEnded = durationMinutes <= 0
        val state = DetoxState(
            running = true,
            endAtMillis = if (isOpenEnded) 0L else nowMillis + (durationMinutes * 60_000L),
            openEnded = isOpenEnded,
            lockedPackages = cleanPackages
        )

        val prefs = privateStore(context) ?: return false
        return try {
            prefs.edit()
                .putBoolean(KEY_RUNNING, true)
                .putLong(KEY_END_AT, state.endAtMillis)
                .putBoolean(KEY_OPEN_ENDED, state.openEnded)
                .putStringSet(KEY_PACKAGES, cleanPackages)
                .apply()
            // apply updates the preferences in memory at once and writes to disk later, so true
            // does not mean the data is already on disk.
            true
        } catch (t: Throwable) {
            SafeLog.e(TAG, "The Detox session could not be started on this phone", t)
            false
        }
    }

    fun stopDetox(context: Context) {
        val prefs = privateStore(context) ?: return
        try {
            prefs.edit()
                .putBoolean(KEY_RUNNING, false)
                .putLong(KEY_END_AT, 0L)
                .putBoolean(KEY_OPEN_ENDED, false)
                .remove(KEY_PACKAGES)
                .apply()
        } catch (t: Throwable) {
            SafeLog.e(TAG, "The Detox session could not be turned off on this phone", t)
        }
    }

    fun isDetoxRunning(context: Context): Boolean = isDetoxRunning(readState(context), System.currentTimeMillis())

    fun remainingDetoxMillis(context: Context): Long = remainingDetoxMillis(readState(context), System.currentTimeMillis())

    fun isPackageLocked(context: Context, packageName: String): Boolean {
        return isPackageLocked(readState(context), packageName, System.currentTimeMillis())
    }

    fun candidateApps(context: Context): List<DetoxAppOption> {
        val installedPackages = installedPackages(context)
        // Core apps are always listed, each flagged as installed or not. Extra apps appear only
        // when installed.
        return CORE_SOCIAL_APPS.map { it.copy(installed = it.packageName in installedPackages) } +
            EXTRA_SOCIAL_APPS.filter { it.packageName in installedPackages }
    }

    fun installedPackages(context: Context): Set<String> {
        val packageManager = context.packageManager
        // A linked set keeps the order of the core list followed by the extras.
        val installed = linkedSetOf<String>()
        (CORE_SOCIAL_APPS + EXTRA_SOCIAL_APPS).forEach { option ->
            try {
                // getApplicationInfo throws when a package is absent. Only a successful call adds
                // the name.
                packageManager.getApplicationInfo(option.packageName, 0)
                installed += option.packageName
            } catch (t: Throwable) {
                SafeLog.i(TAG, "${option.packageName} is not on this phone")
            }
        }
        return installed
    }

    fun appLabel(context: Context, packageName: String): String {
        return try {
            val info = context.packageManager.getApplicationInfo(packageName, 0)
            context.packageManager.getApplicationLabel(info).toString()
        } catch (t: Throwable) {
            SafeLog.i(TAG, "The name of $packageName could not be read on this phone")
            // The fallback is the built-in label, and after that the package name itself.
            optionLabel(packageName)
        }
    }

    fun optionLabel(packageName: String): String {
        return (CORE_SOCIAL_APPS + EXTRA_SOCIAL_APPS)
            .firstOrNull { it.packageName == packageName }
            ?.label
            ?: packageName
    }
}
