/*
 * Lists the call log tabs, each tied by name to a CallFilter, so renaming a tab needs a matching
 * filter constant.
 */
package com.example.ui.screens

import com.example.ui.CallFilter

/**
 * One tab across the top of the call log.
 */
internal enum class CallLogBucket {
    ALL,
    MISSED,
    INCOMING,
    OUTGOING,
    SPAM;

    /** The call filter with the same name as this bucket. */
    val chip: CallFilter get() = CallFilter.valueOf(name)
}
