/*
 * A stretch of text written in one script, as VenomScriptRuns cuts it.
 */
package com.example.util

data class VenomScriptRun(
    val text: String,
    val script: VenomScript
)
