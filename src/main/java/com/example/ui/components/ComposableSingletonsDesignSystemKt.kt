/*
 * Keeps four ready-made composable lambdas that show sample design-system components: a
 * PremiumCard wrapping a line of body text, a SectionHeader with a title and subtitle, and a row
 * of two PremiumAvatar items. Each value is built once and reused wherever a no-argument
 * composable is expected.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsDesignSystemKt {
  internal val sampleCardText: @Composable () -> Unit = {
      Text("Sample Premium Card Content", style = MaterialTheme.typography.bodyMedium)
  }

  /**
   * Passes the text lambda above as the card's content, so the same instance is reused instead of
   * building a new one.
   */
  internal val premiumCardSample: @Composable () -> Unit = {
      PremiumCard(modifier = Modifier.padding(16.dp), content = ComposableSingletonsDesignSystemKt.sampleCardText)
  }

  internal val sectionHeaderSample: @Composable () -> Unit = {
      SectionHeader(title = "Recent Activity", subtitle = "Your calls from today")
  }

  internal val avatarRowSample: @Composable () -> Unit = {
      Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
      ) {
          // The two avatars differ in showPresence, placing both settings side by side, 12 dp
          // apart and top-aligned.
          PremiumAvatar(name = "John Doe", bordered = true)
          PremiumAvatar(name = "Support Team", bordered = false)
      }
  }
}
