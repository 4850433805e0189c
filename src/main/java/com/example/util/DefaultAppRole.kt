package com.example.util

import android.app.role.RoleManager

/** The two default-app roles WhoCaller can ask the phone for. */
enum class DefaultAppRole(
    val roleId: String,
    /** What this role is called to the person. */
    val title: String,
    /** Why WhoCaller wants it, said to the person in a sentence. */
    val why: String,
    /** The label of the button that asks for the role. */
    val actionLabel: String,
) {
    /** The default phone (dialer) app role. */
    PHONE_APP(
        roleId = RoleManager.ROLE_DIALER,
        title = "Your phone app",
        why = "WhoCaller becomes the app your phone calls from, so a tap on a name goes " +
            "straight to WhoCaller.",
        actionLabel = "Set as default phone app",
    ),

    /** Lets WhoCaller judge a call before the phone lets it ring, and turn it away. */
    CALLER_ID_AND_SPAM(
        roleId = RoleManager.ROLE_CALL_SCREENING,
        title = "Your caller ID & spam app",
        why = "Your phone tells you who is calling before it rings, and lets WhoCaller turn " +
            "away the calls you do not want.",
        actionLabel = "Set as default caller ID & spam app",
    ),
}
