/*
 * Names who produced a call's verdict: the shared directory, the directory's spam flag, or the
 * phone itself. Each value carries a fixed user-facing line through explanation.
 */
package com.example.util

enum class VerdictSource {
    /** The shared directory graded this call. */
    CLOUD,

    /** The shared directory marked this call as spam. */
    CLOUD_FLAG,

    /** The call was judged on this phone. */
    DEVICE;

    /** One user-facing line saying who graded this call. */
    val explanation: String
        get() = when (this) {
            CLOUD -> "The shared directory graded this call"
            CLOUD_FLAG -> "The shared directory marked this call as spam"
            DEVICE -> "Judged on this phone"
        }
}
