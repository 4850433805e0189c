/*
 * Decides which battery-optimization screen to open first and which screens to fall back to, using
 * two flags about the phone. openableScreens turns PhoneFacts into the set of reachable screens,
 * and choose picks the first of them. orderAfter gives the screens still left to try after one
 * fails to open, so a caller moves down the list by calling it again with the last screen tried.
 */
package com.example.util

/**
 * Pure (Android-free) decision core for the battery-optimization deep links.
 * Callers only execute the returned plan.
 */
object BatteryOptimizationScreenPlan {

    /** Deep-link / page screens the dashboard can open. */
    enum class Screen { REQUEST_EXEMPTION, EXEMPTION_LIST, APP_DETAILS }

    /** The exemption pages inside the app's own details. */
    enum class AppPage { PER_APP, APP_DETAILS, EVERY_APP }

    /** What the current OEM + OS build is known to do with each screen. */
    data class PhoneFacts(
        /** A one-tap exemption dialog may be shown. */
        val mayAskForPrompt: Boolean,
        /** The build resolves to a request-exemption screen. */
        val hasPromptScreen: Boolean
    )

    fun statusLabel(isExempt: Boolean): String =
        if (isExempt) "Active" else "Recommended"

    /** Screens ranked best first; app-details is last as the fallback. */
    val PRIORITY: List<Screen> = listOf(
        Screen.REQUEST_EXEMPTION,
        Screen.EXEMPTION_LIST,
        Screen.APP_DETAILS
    )

    val APP_PAGE_ORDER: List<AppPage> =
        listOf(AppPage.PER_APP, AppPage.APP_DETAILS, AppPage.EVERY_APP)

    const val ACTION_LABEL = "Turn On Background Running"

    /**
     * Screens this phone can open.  request-exemption is included only when
     * prompts may be shown AND the screen exists; the exemption list and
     * app-details are always included.
     */
    fun openableScreens(facts: PhoneFacts): Set<Screen> = buildSet {
        // Both flags must be true; if either is false, the list starts at the exemption list.
        if (facts.mayAskForPrompt && facts.hasPromptScreen) add(Screen.REQUEST_EXEMPTION)
        add(Screen.EXEMPTION_LIST)
        add(Screen.APP_DETAILS)
    }

    /**
     * The screens to try after [after] (all of them when null), in [PRIORITY]
     * order and restricted to [openable].  app-details is excluded from the
     * candidates and always appended last.
     */
    fun orderAfter(openable: Set<Screen>, after: Screen? = null): List<Screen> {
        // app-details is the last rung; nothing follows it.
        if (after == Screen.APP_DETAILS) return emptyList()

        // indexOf gives the rank of after, and adding one skips that screen and every screen
        // ranked above it. Example: after = REQUEST_EXEMPTION gives 1, so only the exemption list
        // and app-details can follow.
        val startIndex = if (after == null) 0 else PRIORITY.indexOf(after) + 1
        val candidates = PRIORITY
            .drop(startIndex)
            .filter { it in openable && it != Screen.APP_DETAILS }
        // Appending app-details here means the result is never empty unless after is app-details,
        // so first() in choose always finds a screen.
        return candidates + Screen.APP_DETAILS
    }

    /** The first link to open for a phone. */
    fun choose(openable: Set<Screen>): Screen = orderAfter(openable).first()
}
