/*
 * STAND-IN for Clarity's log levels (see ../Clarity.kt).
 */
package com.microsoft.clarity.models

enum class LogLevel { None, Error, Warning, Info, Debug, Verbose }
