/*
 * Provides one shared piece of row content that draws a 16.dp call icon, a 6.dp gap and a bold
 * "Call" label.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens

// Compose compiler auto-generates singletons for non-capturing lambdas in composables.
object ComposableSingletonsWorkNextToTalkKt {
  /**
   * The lambda reads no outside state, so every caller can reuse this single instance.
   */
  internal val nextToTalkCallButtonContent: @Composable() RowScope.() -> Unit = @Composable {
      TronIcon(
          imageVector = Icons.Default.Call,
          contentDescription = null,
          size = 16.dp
      )
      // The children sit side by side in the receiving row, so this fixed width sets the gap
      // between icon and label.
      Spacer(modifier = Modifier.width(6.dp))
      Text(
          text = "Call",
          fontSize = AppTokens.Type.labelMd,
          fontWeight = FontWeight.Bold
      )
  }
}
