/*
 * A no-argument action that plays the long-press haptic pattern and then passes the bound
 * contact's phone and name to onCallerClick. These are the same two steps, in the same order, as
 * the lead card's body tap.
 */
package com.example.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.model.BusinessContactEntity

internal class CallerLongPressAction(
  private val haptic: HapticFeedback,
  private val onCallerClick: (String, String) -> Unit,
  private val contact: BusinessContactEntity,
) : Function0<Unit> {
  override fun invoke() {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onCallerClick(contact.phone, contact.name)
  }
}
