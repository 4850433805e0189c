/*
 * Holds the fixed content pieces for the business webmail screens as composable lambdas. These are
 * icons for toolbar actions, icon-and-label rows for buttons, small message badges, and the labels
 * and sample text for the compose and server-settings forms. Each property is created once, on
 * first access to the object, so a caller that passes one as a slot gets the same lambda instance
 * on every recomposition. None of the lambdas takes arguments or reads state. Colors from
 * MaterialTheme are resolved when a lambda runs, so they follow whatever theme wraps the caller.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DangerLight
import com.example.ui.theme.fluid

/**
 * As a Kotlin object, all properties below are initialized together in declaration order the first
 * time any of them is touched, then shared by every caller.
 */
internal object ComposableSingletonsBusinessWebmailComponents {
  /**
   * The tint reads MaterialTheme.colorScheme.primary inside the lambda body, so the color is
   * looked up at composition time, not when the property is created.
   */
  internal val webmailSyncIcon: @Composable () -> Unit = {
      TronIcon(
          icon = Icons.Default.Refresh,
          contentDescription = "Sync",
          modifier = Modifier.size(18.dp),
          tint = MaterialTheme.colorScheme.primary
      )
    }

  /**
   * Same 18 dp size as the sync icon, but tinted with the onSurfaceVariant role instead of
   * primary.
   */
  internal val webmailSettingsIcon: @Composable () -> Unit = {
      TronIcon(
          icon = Icons.Default.Settings,
          contentDescription = "Settings",
          modifier = Modifier.size(18.dp),
          tint = MaterialTheme.colorScheme.onSurfaceVariant
      )
    }

  /**
   * The RowScope receiver means this can only run inside a row-shaped slot such as Material3
   * Button content, where the icon, a 5 dp spacer and the bold label sit side by side in that
   * order.
   */
  internal val webmailComposeButtonContent: @Composable RowScope.() -> Unit = {
      TronIcon(icon = Icons.Default.Edit, contentDescription = "Compose", modifier = Modifier.size(14.dp))
      Spacer(modifier = Modifier.width(5.dp))
      Text(text = "Compose", style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
    }

  /**
   * Sized with the AppTokens label token rather than a fluid value like the button labels further
   * down.
   */
  internal val webmailSearchPlaceholder: @Composable () -> Unit = {
      Text(text = "Search emails, sender, recipient, subject...", fontSize = AppTokens.Type.labelMd)
    }

  /**
   * A null description marks the search icon as decorative, so accessibility services skip it and
   * rely on the field's own text.
   */
  internal val webmailSearchIcon: @Composable () -> Unit = {
      TronIcon(icon = Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp))
    }

  /**
   * Carries a description, unlike the search icon, so accessibility services have something to
   * announce for this icon.
   */
  internal val webmailClearSearchIcon: @Composable () -> Unit = {
      TronIcon(icon = Icons.Default.Close, contentDescription = "Clear", modifier = Modifier.size(14.dp))
    }

  /**
   * webmailCheckSettingsButtonContent through webmailRefreshButtonContent share one layout: a 14 dp icon with null description, a 6 dp gap and bold
   * text at fluid(11.5.sp). Only the icon and the text differ, and the text alone labels the row
   * for accessibility.
   */
  internal val webmailCheckSettingsButtonContent: @Composable RowScope.() -> Unit = {
      TronIcon(Icons.Default.Settings, null, Modifier.size(14.dp))
      Spacer(Modifier.width(6.dp))
      Text("Check Settings", fontSize = fluid(11.5.sp), fontWeight = FontWeight.Bold)
    }

  internal val webmailTryAgainButtonContent: @Composable RowScope.() -> Unit = {
      TronIcon(Icons.Default.Refresh, null, Modifier.size(14.dp))
      Spacer(Modifier.width(6.dp))
      Text("Try Again", fontSize = fluid(11.5.sp), fontWeight = FontWeight.Bold)
    }

  internal val webmailConnectEmailButtonContent: @Composable RowScope.() -> Unit = {
      TronIcon(Icons.Default.Settings, null, Modifier.size(14.dp))
      Spacer(Modifier.width(6.dp))
      Text("Connect Email", fontSize = fluid(11.5.sp), fontWeight = FontWeight.Bold)
    }

  internal val webmailClearSearchButtonContent: @Composable RowScope.() -> Unit = {
      TronIcon(Icons.Default.Close, null, Modifier.size(14.dp))
      Spacer(Modifier.width(6.dp))
      Text("Clear Search", fontSize = fluid(11.5.sp), fontWeight = FontWeight.Bold)
    }

  internal val webmailRefreshButtonContent: @Composable RowScope.() -> Unit = {
      TronIcon(Icons.Default.Refresh, null, Modifier.size(14.dp))
      Spacer(Modifier.width(6.dp))
      Text("Refresh", fontSize = fluid(11.5.sp), fontWeight = FontWeight.Bold)
    }

  /**
   * Builds its own Row because this property's type has no RowScope receiver. The 6 dp horizontal
   * and 2 dp vertical padding is on the Row, so it surrounds icon and text together.
   */
  internal val webmailAttachmentBadge: @Composable () -> Unit = {
      Row(
          modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
          verticalAlignment = Alignment.CenterVertically
      ) {
        // A 10 dp icon and 2 dp gap keep the icon in scale with the 8.5 sp text, and both use
        // primary so they match.
        TronIcon(
            icon = Icons.Default.AttachFile,
            contentDescription = "Attachment",
            modifier = Modifier.size(10.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(2.dp))
        Text(text = 
              "Attachment",
            color = MaterialTheme.colorScheme.primary,
            fontSize = fluid(8.5.sp),
            fontWeight = FontWeight.Bold
        )
      }
    }

  /**
   * With a single child, the padding sits on the Text itself rather than on a Row. The color is
   * DangerLight from the theme package, not a MaterialTheme.colorScheme role.
   */
  internal val webmailHighPriorityBadge: @Composable () -> Unit = {
      Text(
            text = "⚡ HIGH PRIORITY",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = DangerLight,
            fontSize = fluid(8.5.sp),
            fontWeight = FontWeight.ExtraBold
          )
    }

  internal val webmailReplyIcon: @Composable () -> Unit = {
      TronIcon(
          icon = Icons.AutoMirrored.Filled.Reply,
          contentDescription = "Reply",
          modifier = Modifier.size(14.dp),
          tint = MaterialTheme.colorScheme.primary
      )
    }

  /**
   * Tinted with colorScheme.error, the same role as the delete row in webmailDeleteButtonContent.
   */
  internal val webmailDeleteIcon: @Composable () -> Unit = {
      TronIcon(
          icon = Icons.Default.DeleteOutline,
          contentDescription = "Delete",
          modifier = Modifier.size(14.dp),
          tint = MaterialTheme.colorScheme.error
      )
    }

  /**
   * webmailEmailDetailCloseIcon, webmailComposeCloseIcon and webmailSettingsCloseIcon draw the same 16 dp close icon but are separate properties, so each
   * holds its own instance and editing one leaves the others unchanged.
   */
  internal val webmailEmailDetailCloseIcon: @Composable () -> Unit = {
      TronIcon(
         icon = Icons.Default.Close,
          contentDescription = "Close",
          modifier = Modifier.size(16.dp)
      )
    }

  /**
   * Icon and text both take the error color. The icon's description is null because the Delete
   * text beside it already labels the row.
   */
  internal val webmailDeleteButtonContent: @Composable RowScope.() -> Unit = {
      TronIcon(icon = Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.error)
      Spacer(modifier = Modifier.width(4.dp))
      Text("Delete", color = MaterialTheme.colorScheme.error)
  }

  /**
   * The text has no size or weight set, so it inherits whatever text style the enclosing slot
   * provides.
   */
  internal val webmailReplyViaSmtpButtonContent: @Composable RowScope.() -> Unit = {
      TronIcon(icon = Icons.AutoMirrored.Filled.Reply, contentDescription = null, modifier = Modifier.size(14.dp))
      Spacer(modifier = Modifier.width(4.dp))
      Text("Reply via SMTP")
  }

  internal val webmailComposeCloseIcon: @Composable () -> Unit = {
      TronIcon(icon = Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(16.dp))
    }

  /**
   * webmailComposeToLabel to webmailComposeSubjectPlaceholder pair a field label with fixed sample text for the compose form; neither
   * carries any entered value.
   */
  internal val webmailComposeToLabel: @Composable () -> Unit = { Text(text = "To (Recipient Email)") }

  internal val webmailComposeToPlaceholder: @Composable () -> Unit = { Text(text = "client@company.com") }

  internal val webmailComposeSubjectLabel: @Composable () -> Unit = { Text(text = "Subject") }

  internal val webmailComposeSubjectPlaceholder: @Composable () -> Unit = { Text(text = "Quotation / Commercial Proposal") }

  /**
   * This is the only compose-form lambda that sets a size, using fluid(11.5.sp) like the
   * action-button labels.
   */
  internal val webmailSaveDraftButtonContent: @Composable RowScope.() -> Unit = {
      Text(text = 
              "Save Draft",
              fontSize = fluid(11.5.sp)
          )
    }

  internal val webmailComposeBodyLabel: @Composable () -> Unit = { Text(text = "Message Body") }

  internal val webmailComposeBodyPlaceholder: @Composable () -> Unit = { Text(text = "Type your email contents here...") }

  internal val webmailComposeCancelButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

  internal val webmailSettingsCloseIcon: @Composable () -> Unit = {
      TronIcon(icon = Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(16.dp))
    }

  /**
   * The emoji are part of the string and render as ordinary text glyphs before the heading words.
   */
  internal val webmailIncomingServerHeading: @Composable () -> Unit = {
      Text(
              text = "📥 Incoming (IMAP/POP3)",
              fontSize = fluid(11.5.sp),
              fontWeight = FontWeight.Bold
          )
    }

  internal val webmailOutgoingServerHeading: @Composable () -> Unit = {
      Text(
              text = "📤 Outgoing (SMTP)",
              fontSize = fluid(11.5.sp),
              fontWeight = FontWeight.Bold
          )
    }

  /**
   * These are the two protocol choice labels; only this text marks IMAP as recommended.
   */
  internal val webmailImapChipLabel: @Composable () -> Unit = { Text(text = "IMAP (Recommended)") }

  internal val webmailPop3ChipLabel: @Composable () -> Unit = { Text(text = "POP3") }

  internal val webmailIncomingHostLabel: @Composable () -> Unit = { Text(text = "Incoming Mail Server (Host)") }

  internal val webmailIncomingHostPlaceholder: @Composable () -> Unit = { Text(text = "imap.gmail.com / imap.office365.com / mail.yourdomain.com") }

  internal val webmailIncomingPortLabel: @Composable () -> Unit = { Text(text = "Port") }

  /**
   * The port texts are plain strings, so nothing here checks them or ties them to the protocol
   * chosen above.
   */
  internal val webmailIncomingPortPlaceholder: @Composable () -> Unit = { Text(text = "993") }

  internal val webmailIncomingUsernameLabel: @Composable () -> Unit = { Text(text = "Email / Username") }

  internal val webmailIncomingUsernamePlaceholder: @Composable () -> Unit = { Text(text = "sales@yourdomain.com") }

  internal val webmailIncomingPasswordLabel: @Composable () -> Unit = { Text(text = "Password / App Password") }

  /**
   * The bullets are literal characters in a fixed string, not a masked form of any stored
   * password.
   */
  internal val webmailIncomingPasswordPlaceholder: @Composable () -> Unit = { Text(text = "••••••••") }

  internal val webmailSmtpHostLabel: @Composable () -> Unit = { Text(text = "Outgoing SMTP Host") }

  internal val webmailSmtpHostPlaceholder: @Composable () -> Unit = { Text(text = "smtp.gmail.com / smtp.office365.com / mail.yourdomain.com") }

  internal val webmailSmtpPortLabel: @Composable () -> Unit = { Text(text = "Port (465 SSL / 587 TLS)") }

  internal val webmailSmtpPortPlaceholder: @Composable () -> Unit = { Text(text = "465") }

  internal val webmailSmtpUsernameLabel: @Composable () -> Unit = { Text(text = "SMTP Username / Auth Email") }

  internal val webmailSmtpUsernamePlaceholder: @Composable () -> Unit = { Text(text = "notifications@mailer.example") }

  internal val webmailSmtpPasswordLabel: @Composable () -> Unit = { Text(text = "SMTP Password") }

  internal val webmailSmtpPasswordPlaceholder: @Composable () -> Unit = { Text(text = "••••••••") }

  /**
   * Same content as webmailComposeCancelButtonContent but a separate instance.
   */
  internal val webmailSettingsCancelButtonContent: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

  /**
   * A check icon, a 6 dp gap and a bold label at fluid(12.sp), one step above the 11.5 sp used for
   * the other action labels in this object.
   */
  internal val webmailSaveAllSettingsButtonContent: @Composable RowScope.() -> Unit = {
      TronIcon(icon = Icons.Default.Check, contentDescription = null, modifier = Modifier.size(14.dp))
      Spacer(modifier = Modifier.width(6.dp))
      Text(text = "Save All Settings", fontSize = fluid(12.sp), fontWeight = FontWeight.Bold)
    }
}
