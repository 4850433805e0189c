/*
 * Turns the role facts a caller has already read into a DefaultAppRoleState for each role the
 * dialer flow offers. stateOf takes three booleans and picks ALREADY_SET, NOT_SET_YET or
 * NOT_AVAILABLE_ON_THIS_PHONE, using isOn for the caller ID decision. isOn is public, so the same
 * test can be applied outside stateOf.
 */
package com.example.util

/**
 * The default-app roles the app offers, and how their state is read from what
 * Android reports.
 */
object CallerIdRoleTruth {

    /** The roles the default-dialer flow offers, most basic first. */
    val offeredRoles: List<DefaultAppRole>
        get() = listOf(DefaultAppRole.PHONE_APP, DefaultAppRole.CALLER_ID_AND_SPAM)

    /**
     * The state of one [role].
     *
     * [roleHeld]: whether the role is held.
     * [roleAvailable]: whether the role exists on this phone; when it does not,
     * the answer is "not available here".
     * [isDefaultDialer]: whether the app is the default dialer.
     */
    fun stateOf(
        role: DefaultAppRole,
        roleHeld: Boolean,
        roleAvailable: Boolean,
        isDefaultDialer: Boolean,
    ): DefaultAppRoleState = when (role) {
        // The phone app is set by holding the role or by being the default dialer.
        DefaultAppRole.PHONE_APP ->
            if (roleHeld || isDefaultDialer) {
                // Being the default dialer counts on its own here: held false, available false,
                // default dialer true still gives ALREADY_SET.
                DefaultAppRoleState.ALREADY_SET
            } else if (roleAvailable) {
                DefaultAppRoleState.NOT_SET_YET
            } else {
                DefaultAppRoleState.NOT_AVAILABLE_ON_THIS_PHONE
            }

        // Caller ID and spam are one grant: it is either on or not.
        DefaultAppRole.CALLER_ID_AND_SPAM ->
            when {
                // Unlike the phone app, being the default dialer counts only when the role does
                // not exist: held false, available true, default dialer true gives NOT_SET_YET.
                isOn(roleHeld, roleAvailable, isDefaultDialer) -> DefaultAppRoleState.ALREADY_SET
                roleAvailable -> DefaultAppRoleState.NOT_SET_YET
                else -> DefaultAppRoleState.NOT_AVAILABLE_ON_THIS_PHONE
            }
    }

    /**
     * Whether caller ID is on: the role is held, or the role does not exist on
     * this phone and the app is the default dialer.
     */
    fun isOn(
        roleHeld: Boolean,
        roleAvailable: Boolean,
        isDefaultDialer: Boolean,
    ): Boolean = roleHeld || (!roleAvailable && isDefaultDialer)
}
