/*
 * Runs exactly the same steps as CallerLongPressAction: the long-press haptic first, then
 * onCallerClick with the bound contact's phone and name. It is kept as a separate type for use
 * where a menu's long press is wired.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.BusinessContactEntity

internal class CallerLongPressMenuAction(
  private val haptic: HapticFeedback,
  private val onCallerClick: (String, String) -> Unit,
  private val contact: BusinessContactEntity,
) : Function0<Unit> {
  override fun invoke() {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onCallerClick(contact.phone, contact.name)
  }
}
