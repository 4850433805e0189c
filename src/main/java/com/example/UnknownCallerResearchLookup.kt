/*
 * Passes the cleaned number to the research engine for unknown-caller lookup.
 */
package com.example

import com.example.util.UnknownCallerResearchEngine

internal suspend fun CallActivity.researchUnknownCaller(cleanPhone: String) =
  UnknownCallerResearchEngine.research(applicationContext, cleanPhone)
