/*
 * STAND-IN for Clarity's configuration (see Clarity.kt): the project id and log level the app passes.
 */
package com.microsoft.clarity

import com.microsoft.clarity.models.LogLevel

data class ClarityConfig(val projectId: String, val logLevel: LogLevel = LogLevel.None)
