/*
 * Wraps one Long stamp in its own type, and two captures with equal stamps compare equal.
 */
package com.example.ui.components

data class CaptureInProgress(val stamp: Long)
