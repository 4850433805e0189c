/*
 * Holds two fixed composable bodies for the pomodoro screen: a back icon and a semibold "Start
 * over" label sized from AppTokens. Both are stored once in an object, so the same instances are
 * reused across recompositions.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens

internal object ComposableSingletonsWhoCallerPomodoroScreenKt {
  val pomodoroBackIcon: @Composable () -> Unit =
      {
        TronIcon(
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
        Unit
      }

  /**
   * Uses the same token size and weight as the detox screen's "Got it" label, keeping action
   * labels consistent.
   */
  val pomodoroStartOverText: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Start over",
            fontSize = AppTokens.Type.labelLg,
            fontWeight = FontWeight.SemiBold,
        )
        Unit
      }
}
