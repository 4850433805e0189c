/*
 * Builds each composable body for the spam shield screen once, as an object field, so callers
 * reuse the same lambda instance on every recomposition. The bodies capture nothing and depend
 * only on theme tokens and fixed strings.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens

// Shared stateless composable lambdas used by the spam shield screen.
public object `ComposableSingletons$SpamShieldScreenKt` {
  /**
   * The integer is the lambda's composition group key and false marks it untracked, which fits a
   * body that reads no changing state; every field below follows this pattern.
   */
  internal val `lambda$254059632`: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(16.dp))
  }

  internal val `lambda$1366545323`: @Composable() (() -> Unit) = {
    TronIcon(
      icon = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back"
    )
  }

  /**
   * The LazyItemScope receiver lets this empty state go into a lazy list as an item.
   */
  internal val `lambda$1803616786`: @Composable() (LazyItemScope.() -> Unit) = {
    SpamEmptyState()
  }

  internal val `lambda$210090347`: @Composable() (RowScope.() -> Unit) = {
    // The icon has no content description because the text beside it labels it; the label keeps to
    // one line and ends in an ellipsis when space runs out.
    TronIcon(
      icon = Icons.Default.Info,
      contentDescription = null,
      modifier = Modifier.size(AppTokens.Icon.sm)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
      text = "View Review",
      fontSize = AppTokens.Type.labelMd,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }

  internal val `lambda$-1528020506`: @Composable() (RowScope.() -> Unit) = {
    TronIcon(
      icon = Icons.Default.ReportProblem,
      contentDescription = null,
      modifier = Modifier.size(AppTokens.Icon.sm)
    )
    Spacer(modifier = Modifier.width(6.dp))
    // With no line limit or font size given, this label takes the surrounding text style and may
    // wrap.
    Text(text = "Report Spam")
  }
}
