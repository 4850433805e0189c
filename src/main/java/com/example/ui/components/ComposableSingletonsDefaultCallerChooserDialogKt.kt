/*
 * Holds three composable lambdas, each created once and reused as slot content: an 18 dp close
 * icon, and two row-scoped text labels told apart by styling, one bold and one in the theme's
 * onSurfaceVariant colour.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsDefaultCallerChooserDialogKt {
  /**
   * The 18 dp is passed twice, once as the modifier size and once as TronIcon's own size argument.
   */
  internal val closeIcon: @Composable () -> Unit = {
      TronIcon(Icons.Default.Close, "Close", modifier = Modifier.size(18.dp), size = 18.dp)
  }

  internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
      Text("Open your phone's settings", fontWeight = FontWeight.Bold)
  }

  /**
   * The muted colour sets this label apart from the bold one above.
   */
  internal val notNowLabel: @Composable RowScope.() -> Unit = {
      Text("Not now", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
