package com.example.util

/** Where WhoCaller stands with one of its default-app roles on this phone. */
enum class DefaultAppRoleState(
    /** How the card reports this state. */
    val label: String,
) {
    /** WhoCaller holds the role. */
    ALREADY_SET("Already set"),

    /** The role exists, but WhoCaller does not hold it. */
    NOT_SET_YET("Not set yet"),

    /** This phone has no such role. */
    NOT_AVAILABLE_ON_THIS_PHONE("Not available on this phone"),
}
