package com.example.ui.screens

/**
 * The one line that sits above an empty call log: nothing, or a note that the log is
 * still being brought in.
 */
internal enum class CallLogBanner { NONE, BRINGING_IN }
