/*
 * Holds a single shared composable lambda that draws a white 20 dp close icon described as "Close
 * DJ Party", reused as slot content.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsDjPartyDialogKt {
  internal val closeIcon: @Composable () -> Unit = {
      TronIcon(
        Icons.Default.Close, "Close DJ Party",
          modifier = Modifier.size(20.dp),
          tint = Color.White
      )
  }
}
