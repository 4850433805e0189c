/*
 * Holds two fixed composable bodies for the detox screen: a back icon and a semibold "Got it"
 * label sized from AppTokens. Both are stored once in an object, so the same instances are reused
 * across recompositions.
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

internal object ComposableSingletonsWhoCallerDetoxScreenKt {
  val detoxBackIcon: @Composable () -> Unit =
      {
        TronIcon(
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
        Unit
      }

  /**
   * The RowScope receiver lets this label be placed in a row slot.
   */
  val detoxGotItText: @Composable RowScope.() -> Unit =
      {
        Text(
            text = "Got it",
            fontSize = AppTokens.Type.labelLg,
            fontWeight = FontWeight.SemiBold,
        )
        Unit
      }
}
