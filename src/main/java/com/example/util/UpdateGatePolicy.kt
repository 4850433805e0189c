/*
 * Turns verified release facts into an update-wall decision. decide first drops unknown or
 * non-positive releases, then asks isNewerVersion whether the published build outranks this one,
 * and only then weighs the force flag against the minimum-supported floor. isNewerVersion compares
 * integer codes and uses compareVersionNames only on a tie. failOpenInfo builds the no-update
 * state for a manifest that cannot be used, and nothing here holds state.
 */
package com.example.util

/**
 * Pure release-wall policy over the verified backend manifest facts.
 *
 * There is exactly one optional/recommended outcome (newer build, may skip)
 * and exactly one required outcome (newer build with force_update set, where
 * the minimum supported version is unset or above this build).
 */
object UpdateGatePolicy {

    /**
     * NO_WALL means there is no usable or newer release; the other two both mean a newer build
     * exists and differ only in isRequired.
     */
    enum class Outcome { NO_WALL, OPTIONAL_UPDATE, REQUIRED_UPDATE }

    data class Decision(
        val outcome: Outcome,
        /** A verified backend release strictly newer than this build exists. */
        val isNewer: Boolean,
        /** The newer release is forced and this build is not exempted by the floor. */
        val isRequired: Boolean
    ) {
        /**
         * Only a required update shows the wall; an optional one surfaces through
         * isUpdateAvailable alone.
         */
        val showsWall: Boolean get() = isRequired
        val isUpdateAvailable: Boolean get() = isNewer
    }

    /**
     * Floors at or below this value count as "not configured": they never
     * exempt the current build from a forced update.
     */
    private const val UNSET_FLOOR_MAX = 1

    /**
     * With the defaults forceUpdate is false, so a caller passing only the first three arguments
     * can never get REQUIRED_UPDATE.
     */
    fun decide(
        publishedReleaseKnown: Boolean,
        currentVersionCode: Long,
        publishedVersionCode: Int,
        forceUpdate: Boolean = false,
        minSupportedVersion: Int = 0,
        publishedVersionName: String = "",
        currentVersionName: String = ""
    ): Decision {
        // An unknown release or a code of zero or below yields NO_WALL even when forceUpdate is
        // set.
        if (!publishedReleaseKnown || publishedVersionCode <= 0) {
            return Decision(Outcome.NO_WALL, isNewer = false, isRequired = false)
        }
        // versionName is authoritative at equal versionCode.
        val isNewer = isNewerVersion(
            publishedVersionName, publishedVersionCode,
            currentVersionName, currentVersionCode
        )
        if (!isNewer) {
            return Decision(Outcome.NO_WALL, isNewer = false, isRequired = false)
        }
        // A configured floor that this build already meets exempts it from the
        // forced update; an unset floor does not.
        val isRequired = forceUpdate &&
            minSupportedVersion <= publishedVersionCode &&
            !(minSupportedVersion > UNSET_FLOOR_MAX && currentVersionCode >= minSupportedVersion)
        // Worked cases with forceUpdate, published 20 and current 15: a floor of 0 or 1 is unset,
        // so the update is required; a floor of 18 is above this build, so it is required; a floor
        // of 10 is already met, so it is optional; a floor of 25 exceeds the published code, so it
        // is optional.
        return Decision(
            if (isRequired) Outcome.REQUIRED_UPDATE else Outcome.OPTIONAL_UPDATE,
            isNewer = true,
            isRequired = isRequired
        )
    }

    /**
     * Single verdict for "published is newer than installed".
     * Integer versionCode is authoritative; only on EQUAL versionCode does
     * human versionName decide (e.g. "1.9.10" published vs "1.9.9" current).
     */
    fun isNewerVersion(
        publishedVersionName: String,
        publishedVersionCode: Int,
        currentVersionName: String,
        currentVersionCode: Long
    ): Boolean = when {
        // Codes are widened to Long before comparing, so published 42 against current 41 is newer
        // whatever the names say.
        publishedVersionCode.toLong() != currentVersionCode -> publishedVersionCode.toLong() > currentVersionCode
        else -> compareVersionNames(publishedVersionName, currentVersionName) > 0
    }

    /** Full dotted numeric comparison; missing or non-numeric parts compare as 0. */
    fun compareVersionNames(left: String, right: String): Int {
        // versionParts splits on dots, dashes, underscores and plus signs and keeps each token's
        // leading digits, so "2.0-rc1" gives [2, 0, 0] and an empty name gives [0].
        val l = versionParts(left)
        val r = versionParts(right)
        // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal.
        for (i in 0 until maxOf(l.size, r.size)) {
            val a = l.getOrElse(i) { 0 }
            val b = r.getOrElse(i) { 0 }
            // The first differing part decides, so "1.9.10" beats "1.9.9" because 10 > 9; the only
            // results are -1, 0 and 1.
            if (a != b) return if (a > b) 1 else -1
        }
        return 0
    }

    /** Defaults used when the manifest is unreachable or not yet verified. */
    fun failOpenInfo(
        currentVersionCode: Long,
        currentVersionName: String,
        downloadUrl: String
    ): AppUpdateInfo = AppUpdateInfo(
        currentVersionCode = currentVersionCode,
        currentVersionName = currentVersionName,
        // Fails open: the latest known release equals the current build.
        latestVersionCode = currentVersionCode.coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
        latestVersionName = currentVersionName,
        downloadUrl = downloadUrl,
        releaseNotes = "You are running the latest verified release.",
        isUpdateAvailable = false,
        isForceUpdate = false,
        isPublishedReleaseKnown = false
    )

    /** Numeric parts of a version name; each token keeps only its leading digits. */
    private fun versionParts(name: String): List<Int> =
        name.trim().split('.', '-', '_', '+').map { token ->
            token.takeWhile(Char::isDigit).toIntOrNull() ?: 0
        }
}
