/*
 * Holds one composable content lambda that emits nothing when invoked.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable

internal val callLogTronClockContent: @Composable () -> Unit = {}
