/*
 * Turns session facts and a role into an access state for the console. isSignedInSession and
 * administratorConfirmedByService produce the two flags that evaluate combines.
 * mayShowBusinessData reduces that state to yes or no, and messageFor turns it into text. Each
 * function takes only its arguments and keeps no state.
 */
package com.example.util

/**
 * Decides what the operations console may show.
 *
 * Signing in is not the same as being an administrator: the console opens only
 * for a signed-in session whose role is an administrator role.
 */
object AdminPortalAccess {

    /**
     * Compared against a trimmed, uppercased role, so these values must stay uppercase.
     */
    const val ROLE_SUPER_ADMIN = "SUPER_ADMIN"
    const val ROLE_ADMIN = "ADMIN"

    /**
     * Whether the session is a real signed-in user (not signed out, not a guest).
     */
    fun isSignedInSession(
        authenticated: Boolean,
        uid: String = "",
        email: String = "",
        phoneNumber: String = "",
        loginProvider: String = "",
    ): Boolean {
        if (!authenticated) return false
        // Each guest marker rejects on its own: uid "guest_7" with a real email still returns
        // false.
        if (loginProvider.trim().equals("GUEST", ignoreCase = true)) return false
        if (uid.trim().startsWith("guest_", ignoreCase = true)) return false
        // After the guest checks, at least one identifier must hold non-whitespace text, so
        // all-whitespace uid, email and phone give false.
        if (email.trim().startsWith("guest@", ignoreCase = true)) return false
        // A signed-in user has at least one identifier.
        return uid.isNotBlank() || email.isNotBlank() || phoneNumber.isNotBlank()
    }

    /**
     * Whether a role confers administrator console access. Only the two
     * administrator roles grant it; anything else does not.
     */
    fun isAdministratorRole(role: String): Boolean {
        // " admin " becomes "ADMIN" and passes, while "moderator" fails; Kotlin's uppercase() does
        // not depend on the device locale.
        val normalized = role.trim().uppercase()
        return normalized == ROLE_SUPER_ADMIN || normalized == ROLE_ADMIN
    }

    /**
     * Whether the console may administer: the session is authenticated and the
     * role returned for it is an administrator role.
     */
    fun administratorConfirmedByService(authenticated: Boolean, role: String): Boolean {
        return authenticated && isAdministratorRole(role)
    }

    /** The access state for the console given session and verified administrator. */
    fun evaluate(signedIn: Boolean, administratorVerified: Boolean): AdminPortalAccessState {
        // Sign-in is checked first, so a signed-out session with a verified administrator still
        // gets SIGN_IN_REQUIRED.
        if (!signedIn) return AdminPortalAccessState.SIGN_IN_REQUIRED
        if (!administratorVerified) return AdminPortalAccessState.ADMIN_REQUIRED
        return AdminPortalAccessState.OPEN
    }

    /**
     * Whether business data may be shown: only when the session is signed in AND
     * the administrator role is verified.
     */
    fun mayShowBusinessData(signedIn: Boolean, administratorVerified: Boolean): Boolean {
        // Reuses evaluate, so this check and the displayed state cannot drift apart.
        return evaluate(signedIn, administratorVerified) == AdminPortalAccessState.OPEN
    }

    /** Plain-language line for the current access state (empty when open). */
    fun messageFor(state: AdminPortalAccessState): String {
        // The when covers the enum with no else branch, so a new state will not compile until it
        // is given a message.
        return when (state) {
            AdminPortalAccessState.OPEN -> ""
            AdminPortalAccessState.SIGN_IN_REQUIRED ->
                "Sign in to your WhoCaller account to continue."
            AdminPortalAccessState.ADMIN_REQUIRED ->
                "This area is for the administrator. Enter the administrator password to continue."
        }
    }
}
