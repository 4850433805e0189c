/*
 * Behaves the same as CallLogHapticCallerClick: a long-press haptic fires first, and then
 * onCallerClick receives the log's phone number and the stored display name, in that order.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.CallLogEntity

internal class CallLogHapticCallerClickAlternate(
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
