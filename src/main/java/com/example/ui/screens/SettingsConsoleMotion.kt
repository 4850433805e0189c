/*
 * Bundles two float states, breath and sweep, into one value.
 */
package com.example.ui.screens

import androidx.compose.runtime.State

private class SettingsConsoleMotion(val breath: State<Float>, val sweep: State<Float>)
