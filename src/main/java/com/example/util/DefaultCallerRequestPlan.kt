/*
 * Turns four facts about the phone and the app into one Step, checked in a fixed order: role held,
 * phone permission, role-request support, then role availability. OPEN_APP_SETTINGS is never
 * returned by decide.
 */
package com.example.util

/** Decides the next step towards making this app the phone's default caller app. */
object DefaultCallerRequestPlan {
    /**
     * Picks the step to take. [supportsRoleRequest] tells whether the phone can be asked
     * for the role directly.
     */
    fun decide(
        isRoleHeld: Boolean,
        isRoleAvailable: Boolean,
        hasPhonePermission: Boolean,
        supportsRoleRequest: Boolean,
    ): Step =
        when {
            // A held role wins even without the phone permission. For example, held true and
            // permission false gives ALREADY_DEFAULT.
            isRoleHeld -> Step.ALREADY_DEFAULT
            // The phone permission is asked for before anything else.
            !hasPhonePermission -> Step.GRANT_PHONE_PERMISSION
            // Example: role not held, permission granted, requests supported but role unavailable
            // gives OPEN_DEFAULT_APPS_SETTINGS. isRoleAvailable is ignored when requests are
            // unsupported.
            supportsRoleRequest -> {
                if (isRoleAvailable) {
                    Step.REQUEST_ROLE
                } else {
                    // The role cannot be requested, so the choice is left to the
                    // phone's default apps settings.
                    Step.OPEN_DEFAULT_APPS_SETTINGS
                }
            }
            // Without role requests, the older default-dialer change is asked for.
            else -> Step.REQUEST_TELECOM_CHANGE
        }

    /** One step towards becoming the phone's default caller app. */
    enum class Step {
        /** This app already holds the role. */
        ALREADY_DEFAULT,

        /** The phone permission has to be granted first. */
        GRANT_PHONE_PERMISSION,

        /** Ask for the role through the phone's role request. */
        REQUEST_ROLE,

        /** Ask through the older default-dialer change request. */
        REQUEST_TELECOM_CHANGE,

        /** Send the person to the phone's default apps settings. */
        OPEN_DEFAULT_APPS_SETTINGS,

        /** Send the person to this app's settings. */
        OPEN_APP_SETTINGS,
    }
}
