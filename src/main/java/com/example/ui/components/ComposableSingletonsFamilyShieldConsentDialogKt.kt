/*
 * Supplies two row-scoped composable lambdas used as button labels: a semi-bold "Not now" and a
 * bold "Agree & Share" preceded by a check icon. Both take their font size from
 * AppTokens.Type.labelMd and are limited to one ellipsized line, so long text never wraps.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppTokens

internal object ComposableSingletonsFamilyShieldConsentDialogKt {
  internal val notNowLabel: @Composable RowScope.() -> Unit = {
      Text(
        text = "Not now",
        fontSize = AppTokens.Type.labelMd,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
  }

  /**
   * The check icon has a null content description, leaving the label text to describe the action,
   * and the 4 dp spacer separates the icon from the text inside the row.
   */
  internal val agreeAndShareRow: @Composable RowScope.() -> Unit = {
      TronIcon(Icons.Default.Check, null, modifier = Modifier.size(15.dp))
      Spacer(Modifier.width(4.dp))
      Text(
        text = "Agree & Share",
        fontSize = AppTokens.Type.labelMd,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
  }
}
