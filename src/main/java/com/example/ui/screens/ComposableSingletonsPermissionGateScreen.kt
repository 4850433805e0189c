/*
 * Holds fixed composable content for a permission gate screen: a back-link label, a warning banner
 * body and four action labels. Each value is a lambda with a RowScope or ColumnScope receiver, so
 * it can only be passed to a content slot that supplies that receiver. None of them read state or
 * take parameters, so each renders the same text and icons every time. The caller decides where
 * each one appears and what happens on click.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid

internal object ComposableSingletonsPermissionGateScreen {
  val backToAppLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(text = "← Back to App", fontWeight =
        FontWeight.Bold, fontSize = AppTokens.Type.labelSm)
  }

  /**
   * Unlike the others, this takes a ColumnScope receiver, so it lays out its own Row to place the
   * icon beside the message.
   */
  val contactsWarningBanner: @Composable() (ColumnScope.() -> Unit) = @Composable() {
    Row(modifier = Modifier.padding(14.dp),
      verticalAlignment = Alignment.CenterVertically) {
      // The icon has a null contentDescription because the text next to it carries the message.
      TronIcon(Icons.Default.Warning, contentDescription = null,
        tint = MaterialTheme.colorScheme.error,
        modifier = Modifier.size(AppTokens.Icon.lg))
      Spacer(Modifier.width(10.dp))
      // Modifier.weight(1f) gives the text the width left after the icon and the 10 dp spacer, so
      // long text wraps instead of pushing the icon out of view.
      Text(text =
          "Caller names and call alerts need the first three steps. Everything else in WhoCaller keeps working whichever ones you skip.",
        Modifier.weight(1f),
        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
        color = MaterialTheme.colorScheme.onErrorContainer)
    }

  }

  val acceptAndContinueButtonContent: @Composable() (RowScope.() -> Unit) = @Composable() {
    // The inner Row with Arrangement.Center keeps the icon and label together as one centred group
    // inside the outer slot.
    Row(verticalAlignment = Alignment.CenterVertically, modifier =
        Modifier,
      horizontalArrangement = Arrangement.Center) {
      TronIcon(Icons.Default.CheckCircle, contentDescription = null, tint =
          MaterialTheme.colorScheme.onPrimary,
        modifier = Modifier.size(18.dp))
      Spacer(Modifier.width(8.dp))
      // All four action labels pass the same 12 sp and 14 sp pair to fluid on labelLg, so their
      // text stays matched.
      Text(text = "Accept & Continue",
        fontSize = AppTokens.Type.labelLg.fluid(12.sp, 14.sp), fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center)
    }

  }

  val continueWithoutContactsButtonContent: @Composable() (RowScope.() -> Unit) = @Composable() {
    Row(verticalAlignment = Alignment.CenterVertically, modifier =
        Modifier,
      horizontalArrangement = Arrangement.Center) {
      TronIcon(Icons.Default.PhoneInTalk, contentDescription = null, tint =
          MaterialTheme.colorScheme.tertiary,
        modifier = Modifier.size(18.dp))
      Spacer(Modifier.width(8.dp))
      Text(text = "Continue Without Contacts",
        fontSize = AppTokens.Type.labelLg.fluid(12.sp, 14.sp), fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center)
    }

  }

  /**
   * These two labels have no icon but use the same style, weight and alignment as the labels with
   * icons.
   */
  val openSettingsLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(text = "Open Settings", fontSize = AppTokens.Type.labelLg.fluid(12.sp, 14.sp),
      fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
  }

  val setInPhoneSettingsLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(text = "Set It in Phone Settings", fontSize = AppTokens.Type.labelLg.fluid(12.sp, 14.sp),
      fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
  }
}
