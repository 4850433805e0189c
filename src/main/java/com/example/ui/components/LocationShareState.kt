/*
 * Turns raw permission results, location age, accuracy and geocoded addresses into the phrases and
 * message text used when sending a location. decideLocationSharePermission produces the state that
 * isGranted and locationSharePermissionWords read. The freshness and accuracy helpers each map one
 * number onto a fixed ladder of phrases. plainLocationShareLabel cleans an address so that
 * formatLocationShareMessage can decide whether a label line goes before the maps link. None of
 * these functions keeps any state of its own.
 */
package com.example.ui.components

import com.example.util.LocationShareHelper

/**
 * Plain state and wording helpers for "Send Location".
 */

const val LOCATION_SHARE_FALLBACK_LABEL = "Shared location"
const val LOCATION_SHARE_LINE_BREAK = "\n"

/** True for either granted state. */
val LocationSharePermission.isGranted: Boolean
    get() = this == LocationSharePermission.GRANTED_FINE ||
            this == LocationSharePermission.GRANTED_COARSE

/**
 * Converts the two grant results and whether the system would let us ask
 * again into a [LocationSharePermission].
 *
 * [fineGranted] wins over [coarseGranted] if both are true.
 *
 *   fineGranted=T, coarseGranted=*, canAskAgain=*  -> GRANTED_FINE
 *   fineGranted=F, coarseGranted=T, canAskAgain=*  -> GRANTED_COARSE
 *   fineGranted=F, coarseGranted=F, canAskAgain=T  -> DENIED
 *   fineGranted=F, coarseGranted=F, canAskAgain=F  -> DENIED_PERMANENTLY
 */
fun decideLocationSharePermission(
    fineGranted: Boolean,
    coarseGranted: Boolean,
    canAskAgain: Boolean
): LocationSharePermission =
    when {
        fineGranted -> LocationSharePermission.GRANTED_FINE
        coarseGranted -> LocationSharePermission.GRANTED_COARSE
        canAskAgain -> LocationSharePermission.DENIED
        else -> LocationSharePermission.DENIED_PERMANENTLY
    }

/**
 * Heading, body and button labels for each permission state. The button
 * labels are null when there is nothing to do from inside the app.
 */
fun locationSharePermissionWords(state: LocationSharePermission): LocationSharePermissionWords =
    when (state) {
        LocationSharePermission.GRANTED_FINE -> LocationSharePermissionWords(
            "Your exact place is ready to share",
            "Your phone is telling us where you are right now. " +
                "Zoom in on the map to pick the spot you want to send.",
            null,
            null
        )
        LocationSharePermission.GRANTED_COARSE -> LocationSharePermissionWords(
            "We know the area you are in",
            "Your phone is sharing the area around you rather than the " +
                "exact spot. Zoom in on the map to choose the place you want " +
                "to send.",
            null,
            null
        )
        LocationSharePermission.DENIED -> LocationSharePermissionWords(
            "WhoCaller needs your permission to see where you are",
            "Allow it and you can share your place in a moment. " +
                "Nothing is sent until you choose to share it.",
            "Allow location",
            "Not now"
        )
        // Asking again is no longer possible here, so the action label points to the phone's
        // settings rather than to a new request.
        LocationSharePermission.DENIED_PERMANENTLY -> LocationSharePermissionWords(
            "WhoCaller cannot use your location yet",
            "You said no and asked us not to ask again. " +
                "You can switch it back on in your phone's settings, " +
                "under Apps and then WhoCaller.",
            "Open settings",
            "Not now"
        )
    }

/**
 * Plain words for how long ago the shared place was found. Anything under a
 * minute is "just now"; after that the label steps in whole minutes, then in
 * whole hours.
 */
fun locationShareFreshnessWords(ageMillis: Long): String = when {
    // Negative ages also land here, because they are below the first threshold.
    ageMillis < 60L * 1_000L -> "just now"
    // This covers 60,000 to 119,999 ms, so the plural branch below never produces "1 minutes ago".
    ageMillis < 2L * 60L * 1_000L -> "a minute ago"
    // The branches are tried in ascending order and the division truncates, so 150,000 ms gives
    // 150000 / 60000 = 2, which reads as "2 minutes ago".
    ageMillis < 60L * 60L * 1_000L -> "${ageMillis / (60L * 1_000L)} minutes ago"
    // This covers 3,600,000 to 7,199,999 ms. Past that, 9,000,000 ms truncates to "2 hours ago".
    ageMillis < 2L * 60L * 60L * 1_000L -> "an hour ago"
    else -> "${ageMillis / (60L * 60L * 1_000L)} hours ago"
}

/**
 * A plain phrase for how close the reported position is likely to be.
 * Missing, non-finite or non-positive accuracy is reported as unknown.
 */
fun locationShareAccuracyWords(accuracyMeters: Float?): String = when {
    // This is checked first so that NaN, infinities, zero and negatives never reach the bands
    // below. NaN fails every < comparison and would otherwise fall through to the last phrase.
    accuracyMeters == null || !accuracyMeters.isFinite() || accuracyMeters <= 0f ->
        "We are not sure how close this is"
    // Each upper bound is exclusive, so exactly 10 m reads as a short walk, and 1000 m or more
    // reaches the final phrase.
    accuracyMeters < 10f -> "Pinpointed to within a few steps"
    accuracyMeters < 50f -> "Close to within a short walk"
    accuracyMeters < 200f -> "Close to within a few streets"
    accuracyMeters < 1000f -> "Close to within a few hundred meters"
    else -> "Close to within a kilometer or so"
}

/**
 * Tidies a reverse-geocoded address for display: collapses whitespace and
 * strips leading and trailing commas. Returns an empty string when nothing
 * readable is left, such as bare coordinates like `44.7543°N, 20.4426°E`.
 */
fun plainLocationShareLabel(addressText: String): String {
    // Splitting on four whitespace characters and dropping blank pieces collapses runs of spaces
    // and line breaks into single spaces. For example, "  Main St ,\n City, " joins to "Main St ,
    // City,", and the trim then removes the trailing comma.
    val collapsed = addressText
        .split(' ', '\t', '\n', '\r')
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .trim(',', ' ')
    // Input made only of whitespace and commas ends here.
    if (collapsed.isEmpty()) return ""
    // A bare coordinate is not a place, it is coordinates. This catches
    // shapes such as "44.75, 20.44", "N44° 45'" and "44°N".
    if ('°' in collapsed) return ""
    // Text such as "44.75, 20.44" is rejected as coordinates, while "12 Main St, 5" is kept
    // because its first half has letters and spaces.
    if (looksLikeAPairOfNumbers(collapsed)) return ""
    return collapsed
}

/**
 * The check needs exactly one comma, so "1, 2, 3" is not a pair. Each half is tested only for its
 * characters (digits, dots and signs), not for number syntax.
 */
private fun looksLikeAPairOfNumbers(text: String): Boolean {
    val halves = text.split(',')
    return if (halves.size != 2) false else {
        halves.all { half ->
            val trimmed = half.trim()
            trimmed.isNotEmpty() &&
                trimmed.all { it.isDigit() || it == '.' || it == '-' || it == '+' }
        }
    }
}

/**
 * The trimmed label, if any, goes both into the mapsLink call and onto its own line between the
 * heading and the link. A blank label passes null and leaves a two-line message.
 */
fun formatLocationShareMessage(payload: LocationSharePayload): String {
    val label = payload.placeLabel.trim()
    val link = LocationShareHelper.mapsLink(
        payload.latitude,
        payload.longitude,
        label.takeIf { it.isNotEmpty() }
    )
    return if (label.isEmpty()) {
        "Here is my live location right now:\n$link"
    } else {
        "Here is my live location right now:\n$label\n$link"
    }
}
