/*
 * Holds the strings shown by the voice-search failure surface and small rules over them. Spoken
 * results are screened for usability or reduced to digits. Each failure reason picks its action
 * list through actionsFor. Button widths are estimated from label length and font scale, then
 * summed into a row width. actionLayout compares that row width with the available width to choose
 * one row or a stack. No state is kept.
 */
package com.example.util

/** User-facing wording and bounds for the Venom voice-search presentation. */
object VoiceSearchLabels {
    const val FEATURE_NAME = "Venom Voice Search"
    const val LISTENING_NOW = "Listening - speak now"
    const val THINKING = "Thinking..."
    const val ASSISTANT_TURNED_OFF =
        "Venom Voice Search is turned off. Turn it on in Settings to use it."
    const val ASSISTANT_UNAVAILABLE =
        "I couldn't reach the voice helper just now. Please check your connection and try again."
    const val LISTENING_FAILED = "I couldn't hear that. Please try again."
    const val ACTION_TRY_AGAIN = "Try Again"
    const val ACTION_SYSTEM_VOICE = "System Voice"
    const val ACTION_CANCEL = "Cancel"
    const val ACTION_ALLOW_MICROPHONE = "Allow Microphone"
    const val FAILURE_HEADING = "Voice search failed"
    const val REASON_PERMISSION_MISSING =
        "Microphone permission is needed before Venom Voice Search can listen. Allow it, then try again."
    const val REASON_CANCELLED =
        "Voice input was cancelled. Tap 'Try Again' or 'System Voice' to speak."
    const val REASON_NO_SERVICE =
        "No voice service found on this phone. Turn on your phone's voice typing, then tap Try Again."
    const val REASON_NO_MATCH = "No speech detected. Please speak clearly into the microphone."
    const val REASON_TIMEOUT = "Listening timed out. No speech recognized."
    const val REASON_AUDIO = "Audio recording error. Please check your microphone."
    const val REASON_NETWORK =
        "Voice search needs a connection right now. Check your network and try again."
    const val REASON_UNRECOGNISED =
        "Unable to recognize voice. Tap 'Try Again' to speak."
    const val REASON_START_FAILED = "Voice search could not start. Please tap 'Try Again'."
    // Placeholder text that is never treated as real spoken input.
    const val UNUSABLE_SPOKEN_LABEL = "Spoken Audio"

    /** True when the result is blank, the placeholder label, or has no letters or digits. */
    fun spokenResultIsUnusable(spoken: String?): Boolean {
        // Example: "  spoken audio " trims to a case-insensitive match for the placeholder, and
        // "?!" has no letter or digit, so both count as unusable; letters in any script count.
        val clean = spoken?.trim().orEmpty()
        return clean.isEmpty() ||
            clean.equals(UNUSABLE_SPOKEN_LABEL, ignoreCase = true) ||
            clean.none { it.isLetterOrDigit() }
    }

    /** Digits-only result eligible for the bundled dialer continuation. */
    fun dialerHandoffDigits(spoken: String?): String =
        spoken.orEmpty().filter(Char::isDigit)

    /**
     * This list is in fixed order; only REASON_PERMISSION_MISSING gets different actions from
     * actionsFor.
     */
    fun failureReasons(): List<String> = listOf(
        REASON_PERMISSION_MISSING,
        REASON_CANCELLED,
        REASON_NO_SERVICE,
        REASON_NO_MATCH,
        REASON_TIMEOUT,
        REASON_AUDIO,
        REASON_NETWORK,
        REASON_UNRECOGNISED,
        REASON_START_FAILED,
    )

    /**
     * requiredRowWidthDp() and failureActionLayout measure exactly this three-action list.
     */
    fun failureActions(): List<String> = listOf(
        ACTION_TRY_AGAIN,
        ACTION_SYSTEM_VOICE,
        ACTION_CANCEL,
    )

    fun permissionActions(): List<String> = listOf(ACTION_ALLOW_MICROPHONE, ACTION_CANCEL)

    /** Permission failures get only allow/cancel actions; every other reason gets the full failure actions. */
    fun actionsFor(reason: String): List<String> {
        // Matching is exact after trimming, so any change in wording or case sends a permission
        // reason to the full failure actions.
        val clean = reason.trim()
        return if (clean == REASON_PERMISSION_MISSING) permissionActions() else failureActions()
    }

    /** Exact, finite state copy reachable from the failure surface. */
    fun failureStateLabels(reason: String): List<String> =
        listOf(FAILURE_HEADING, reason.trim()) + actionsFor(reason)

    // Deterministic pre-layout estimate of action button widths.
    const val MAX_LABEL_SP = 13f
    /**
     * Each character is estimated at 0.62 of the 13 sp label size, about 8.06 per character at
     * scale 1.
     */
    private const val AVERAGE_CHARACTER_WIDTH = 0.62f
    private const val BUTTON_PADDING_DP = 12f
    private const val BUTTON_ICON_DP = 16f
    private const val BUTTON_ICON_GAP_DP = 4f
    private const val BUTTON_GAP_DP = 6f
    private const val SAFETY_MARGIN_DP = 24f

    /** Estimated text width of one action label; font scales below 1 count as 1. */
    fun actionLabelWidthDp(label: String, fontScale: Float = 1f): Float {
        // Scales below 1 are raised so small fonts never shrink the estimate; "Try Again" has 9
        // characters, giving 9 × 13 × 0.62 ≈ 72.5 dp.
        val safeScale = fontScale.coerceAtLeast(1f)
        return label.length * MAX_LABEL_SP * AVERAGE_CHARACTER_WIDTH * safeScale
    }

    /** Clipping-free width requirement for one failure action. */
    fun requiredActionWidthDp(label: String, fontScale: Float = 1f): Float =
        actionLabelWidthDp(label, fontScale) + (BUTTON_ICON_DP + BUTTON_ICON_GAP_DP + BUTTON_PADDING_DP * 2f)

    /** Clipping-free one-row width including gaps and a safety margin. */
    fun requiredRowWidthDp(fontScale: Float = 1f): Float =
        requiredRowWidthDp(failureActions(), fontScale)

    fun requiredRowWidthDp(actions: List<String>, fontScale: Float = 1f): Float {
        // Each action adds its label width plus a fixed 44 dp for icon, icon gap and both
        // paddings; summing goes through Double because sumOf has no Float overload.
        val actionsWidth = actions.sumOf {
            requiredActionWidthDp(it, fontScale).toDouble()
        }.toFloat()
        // Example at scale 1: labels of 9, 12 and 6 characters give 72.5 + 96.7 + 48.4, plus 3 ×
        // 44, plus 2 gaps of 6, plus the 24 margin, about 385.6 dp. An empty list yields 18.
        return actionsWidth +
            BUTTON_GAP_DP * (actions.size - 1) +
            SAFETY_MARGIN_DP
    }

    fun failureActionLayout(
        availableWidthDp: Int,
        fontScale: Float = 1f,
    ): FailureActionLayout = actionLayout(availableWidthDp, failureActions(), fontScale)

    fun actionLayout(
        availableWidthDp: Int,
        actions: List<String>,
        fontScale: Float = 1f,
    ): FailureActionLayout {
        // One row only when the whole row fits; otherwise every action
        // stacks together.
        return if (
            availableWidthDp > 0 &&
            availableWidthDp >= requiredRowWidthDp(actions, fontScale)
        ) {
            // With the default actions at scale 1, a width of 386 dp fits on one row and 385 dp
            // stacks; a width of zero or less always stacks.
            FailureActionLayout.SINGLE_ROW
        } else {
            // Stacking is all-or-nothing: no split into partial rows is computed.
            FailureActionLayout.STACKED
        }
    }

    enum class FailureActionLayout { SINGLE_ROW, STACKED }
}
