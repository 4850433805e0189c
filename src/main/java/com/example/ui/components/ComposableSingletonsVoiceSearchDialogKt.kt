/*
 * Holds fixed pieces of composable content as lambda values for a voice search dialog: a title
 * row, an empty slot and the labels for its buttons. None of the lambdas reads a parameter or
 * captures state, so each value is a single object that can be read again on every recomposition
 * and always draws the same thing. Callers choose which value to pass into a slot, and the order
 * in which they are read does not matter.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppTokens

internal object ComposableSingletonsVoiceSearchDialogKt {
  /**
   * Emits no UI, for a slot that must be filled but should show nothing.
   */
  internal val emptyContent: @Composable () -> Unit = {}

  /**
   * Title block: a Column whose only child is a Row, so its Top and Start settings place just that
   * Row.
   */
  internal val dialogTitle: @Composable () -> Unit = {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // spacedBy(8.dp) puts 8 dp between the icon and the title text, and centering the row
      // vertically keeps the icon level with the text.
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The icon is given no content description because the title text beside it already names
        // the dialog.
        TronIcon(
          Icons.Default.Mic,
          contentDescription = null,
          tint = MaterialTheme.colorScheme.primary,
          modifier = Modifier.size(AppTokens.Icon.md),
        )
        Text(
          text = "Venom Voice Search",
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.titleMedium,
        )
      }
    }
  }

  /**
   * RowScope receiver: fits a slot that lays its content out in a Row, such as button content.
   * maxLines = 2 lets a long label wrap once and no further.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      fontSize = AppTokens.Type.labelMd,
      maxLines = 2,
    )
  }

  /**
   * Icon-then-label layout: the text starts 16 + 4 = 20 dp after the row's start edge, and labels
   * using a 6 dp spacer start at 22 dp.
   */
  internal val callNowRow: @Composable RowScope.() -> Unit = {
    TronIcon(
      Icons.Default.Call,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text(
      text = "Call Now",
      fontSize = AppTokens.Type.labelMd,
      fontWeight = FontWeight.Bold,
      maxLines = 2,
    )
  }

  /**
   * Same content as the other Cancel labels but a separate object, so editing one Cancel lambda
   * leaves the others unchanged.
   */
  internal val callNowCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      fontSize = AppTokens.Type.labelMd,
      maxLines = 2,
    )
  }

  internal val searchDirectoryRow: @Composable RowScope.() -> Unit = {
    TronIcon(
      Icons.Default.Search,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(
      text = "Search Full Directory",
      fontSize = AppTokens.Type.labelMd,
      fontWeight = FontWeight.Bold,
      maxLines = 2,
    )
  }

  internal val openDialerRow: @Composable RowScope.() -> Unit = {
    TronIcon(
      Icons.Default.Dialpad,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(
      text = "Open in Dialer Keypad",
      fontSize = AppTokens.Type.labelMd,
      fontWeight = FontWeight.Bold,
      maxLines = 2,
    )
  }

  /**
   * Unlike most labels here, this text is not bold.
   */
  internal val speakAgainRow: @Composable RowScope.() -> Unit = {
    TronIcon(
      Icons.Default.Refresh,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text(
      text = "Speak Again",
      fontSize = AppTokens.Type.labelMd,
      maxLines = 2,
    )
  }

  internal val allowMicrophoneRow: @Composable RowScope.() -> Unit = {
    TronIcon(
      Icons.Default.Mic,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(
      text = "Allow Microphone",
      fontSize = AppTokens.Type.labelMd,
      fontWeight = FontWeight.Bold,
      maxLines = 2,
    )
  }

  /**
   * Another independent Cancel label with the same text, size and two-line limit.
   */
  internal val allowMicrophoneCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      fontSize = AppTokens.Type.labelMd,
      maxLines = 2,
    )
  }

  /**
   * Matches the Cancel label above; each slot is given its own copy.
   */
  internal val systemVoiceCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      fontSize = AppTokens.Type.labelMd,
      maxLines = 2,
    )
  }

  /**
   * Same icon and text as the System Voice label further down. The only difference is the gap: 4
   * dp here and 6 dp there.
   */
  internal val systemVoiceRow: @Composable RowScope.() -> Unit = {
    TronIcon(
      Icons.Default.Mic,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text(
      text = "System Voice",
      fontWeight = FontWeight.Bold,
      fontSize = AppTokens.Type.labelMd,
      maxLines = 2,
    )
  }

  /**
   * Differs from the next Try Again label only in its 4 dp spacer.
   */
  internal val tryAgainRow: @Composable RowScope.() -> Unit = {
    TronIcon(
      Icons.Default.Refresh,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text(
      text = "Try Again",
      fontWeight = FontWeight.Bold,
      fontSize = AppTokens.Type.labelMd,
      maxLines = 2,
    )
  }

  /**
   * Uses a 6 dp spacer, so its text starts 22 dp in rather than 20 dp.
   */
  internal val tryAgainWideRow: @Composable RowScope.() -> Unit = {
    TronIcon(
      Icons.Default.Refresh,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(
      text = "Try Again",
      fontWeight = FontWeight.Bold,
      fontSize = AppTokens.Type.labelMd,
      maxLines = 2,
    )
  }

  internal val systemVoiceWideRow: @Composable RowScope.() -> Unit = {
    TronIcon(
      Icons.Default.Mic,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(
      text = "System Voice",
      fontWeight = FontWeight.Bold,
      fontSize = AppTokens.Type.labelMd,
      maxLines = 2,
    )
  }

  /**
   * Final Cancel label, with the same size and two-line limit as the other Cancel labels.
   */
  internal val systemVoiceWideCancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Cancel",
      fontSize = AppTokens.Type.labelMd,
      maxLines = 2,
    )
  }
}
