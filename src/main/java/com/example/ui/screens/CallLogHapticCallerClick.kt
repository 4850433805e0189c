/*
 * Click action for a call-log caller: it first performs a long-press haptic, then passes the log's
 * phone number and the stored display name to onCallerClick.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

internal class CallLogHapticCallerClick(
	private val haptic: HapticFeedback,
	private val onCallerClick: (phone: String, displayName: String) -> Unit,
	private val log: CallLogEntity,
	private val displayName: String,
) : () -> Unit {
	override fun invoke() {
		haptic.performHapticFeedback(HapticFeedbackType.LongPress)
		onCallerClick(log.phone, displayName)
	}
}
