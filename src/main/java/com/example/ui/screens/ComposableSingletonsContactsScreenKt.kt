/*
 * Supplies fixed pieces of composable content for the contacts screen: chip and button labels with
 * icons, dialog titles and bodies, a loading row and a list spacer. Each entry is a val of one
 * object, so each lambda is built once, on first use of the object, and the same instance is
 * handed to every caller on every recomposition. None takes arguments or keeps state; the only
 * inputs are MaterialTheme colors and the WhoCallerThemeStyle flag, read whenever the lambda
 * composes. The receiver type sets where an entry may run: plain slots, a RowScope such as a
 * Material3 button's content, or a lazy list item.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.ui.theme.GreenLight
import com.example.ui.theme.TronAmberBright

/**
 * Holds only read-only vals whose lambdas capture no values of their own, so sharing one instance
 * among all callers carries nothing from one use to the next.
 */
internal object ComposableSingletonsContactsScreenKt {
  /**
   * The Add contact, Card actions, Settings and Labels chips pair a labelSm text with a 13.dp
   * primary-tinted icon; only the font weight differs between them.
   */
  val addContactText: @Composable () -> Unit = {
    Text("Add contact", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.SemiBold)
  }

  val addContactIcon: @Composable () -> Unit = {
    TronIcon(Icons.Default.PersonAdd,
        contentDescription = "Add contact",
        modifier = Modifier.size(13.dp),
        tint = MaterialTheme.colorScheme.primary)
  }

  val clearMenuText: @Composable () -> Unit = {
    Text("Clear", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.SemiBold)
  }

  /**
   * Unlike the other chip icons, this one takes its size from AppTokens.Icon.xs and passes no
   * tint.
   */
  val clearMenuIcon: @Composable () -> Unit = {
    TronIcon(Icons.Default.Close, "Clear", modifier = Modifier.size(AppTokens.Icon.xs))
  }

  val cardActionsText: @Composable () -> Unit = {
    Text("Card actions", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.Bold)
  }

  val cardActionsIcon: @Composable () -> Unit = {
    TronIcon(Icons.Default.Visibility,
        contentDescription = "Card actions",
        modifier = Modifier.size(13.dp),
        tint = MaterialTheme.colorScheme.primary)
  }

  val settingsMenuText: @Composable () -> Unit = {
    Text("Settings", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.Bold)
  }

  val settingsMenuIcon: @Composable () -> Unit = {
    TronIcon(Icons.Default.Settings,
        contentDescription = "Settings",
        modifier = Modifier.size(13.dp),
        tint = MaterialTheme.colorScheme.primary)
  }

  val labelsMenuText: @Composable () -> Unit = {
    Text("Labels", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.Medium)
  }

  /**
   * The only chip icon that passes null as its contentDescription.
   */
  val labelsMenuIcon: @Composable () -> Unit = {
    TronIcon(Icons.Default.Bookmark, contentDescription = null,
        modifier = Modifier.size(13.dp),
        tint = MaterialTheme.colorScheme.primary)
  }

  /**
   * Title and body of the restore dialog that offers both Cloud Drive and device backup as
   * sources.
   */
  val restoreContactsTitle: @Composable () -> Unit = {
    Text("Restore Contacts",
        fontSize = 17.sp, fontWeight = FontWeight.Bold)
  }

  val restoreContactsMessage: @Composable () -> Unit = {
    Text("Do you want to restore your contacts, labels, and favorites from your secure Cloud Drive or device backup?",
        fontSize = 13.5.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        lineHeight = 19.sp)
  }

  /**
   * RowScope receiver: this content composes inside a row, as in a button's content slot.
   */
  val restoreNowText: @Composable RowScope.() -> Unit = {
    Text("Restore Now", fontWeight = FontWeight.Bold)
  }

  val cancelRestoreText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Spinner and text sit centered in one padded row, with an 8.dp gap between them.
   */
  val loadingContactsRow: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically) {
      // The same color rule is repeated for the text below: when isTron is true both use
      // filterChipContent(false), otherwise both use primary; changing only one makes the spinner
      // and its text differ.
      CircularProgressIndicator(modifier = Modifier.size(13.dp),
          color = if (WhoCallerThemeStyle.isTron()) WhoCallerThemeStyle.filterChipContent(false) else
              MaterialTheme.colorScheme.primary, strokeWidth = 1.5.dp)
      Spacer(modifier = Modifier.width(8.dp))
      Text(text = "Loading contacts...",
          fontSize = AppTokens.Type.labelSm,
          color = if (WhoCallerThemeStyle.isTron()) WhoCallerThemeStyle.filterChipContent(false) else
              MaterialTheme.colorScheme.primary,
          fontWeight = FontWeight.SemiBold)
    }
  }

  /**
   * Uses the error color, unlike the other button labels here.
   */
  val unpinAllText: @Composable RowScope.() -> Unit = {
    Text("Unpin All",
        fontSize = AppTokens.Type.labelSm,
        color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.SemiBold)
  }

  /**
   * With a LazyItemScope receiver this can only serve as lazy list item content, where it adds a
   * 6.dp vertical gap.
   */
  val smallGapItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(6.dp))
  }

  /**
   * Color follows isTron: TronAmberBright when true, primary otherwise.
   */
  val clearLabelFilterText: @Composable RowScope.() -> Unit = {
    Text("Clear Label Filter",
        fontSize = AppTokens.Type.labelMd,
        color = if (WhoCallerThemeStyle.isTron()) TronAmberBright else
            MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold)
  }

  /**
   * Title and two button labels of the remove-contact confirmation.
   */
  val removeContactTitle: @Composable () -> Unit = {
    Text("Remove this contact?",
        fontSize = AppTokens.Type.titleMd,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurface)
  }

  val removeContactText: @Composable RowScope.() -> Unit = {
    Text("Remove contact", fontWeight = FontWeight.Bold)
  }

  val keepContactText: @Composable RowScope.() -> Unit = {
    Text("Keep contact")
  }

  /**
   * Hint text for the label-name field; its size goes through fluid() rather than a fixed
   * AppTokens value.
   */
  val labelNamePlaceholder: @Composable () -> Unit = {
    Text("Enter label name (e.g. VIP, Client, Gym)...",
        fontSize = 12.5.sp.fluid())
  }

  val addLabelText: @Composable RowScope.() -> Unit = {
    Text("Add Label",
        fontSize = AppTokens.Type.labelLg,
        fontWeight = FontWeight.Bold)
  }

  /**
   * Edit and delete icons for a label share the Icon.sm size; delete takes the error tint, edit
   * the primary tint.
   */
  val renameLabelIcon: @Composable () -> Unit = {
    TronIcon(Icons.Default.Edit, contentDescription = "Rename Label",
        modifier = Modifier.size(AppTokens.Icon.sm),
        tint = MaterialTheme.colorScheme.primary)
  }

  val deleteLabelIcon: @Composable () -> Unit = {
    TronIcon(Icons.Default.Delete, contentDescription = "Delete Label",
        modifier = Modifier.size(AppTokens.Icon.sm),
        tint = MaterialTheme.colorScheme.error)
  }

  /**
   * Lays out, left to right, a 14.dp icon, a 6.dp gap and the text, all inside the caller's row.
   */
  val deleteAllLabelsButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(Icons.Default.Delete, contentDescription = "Delete contact",
        modifier = Modifier.size(14.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Delete all custom labels",
        fontSize = 11.5.sp.fluid(),
        fontWeight = FontWeight.SemiBold)
  }

  /**
   * Label of the button that ends label editing.
   */
  val doneEditingLabelsText: @Composable RowScope.() -> Unit = {
    Text("Done", fontWeight = FontWeight.Bold)
  }

  /**
   * Title, field label and button labels of the rename-label dialog.
   */
  val renameLabelTitle: @Composable () -> Unit = {
    Text("Rename Label", fontWeight = FontWeight.Bold)
  }

  val labelNameFieldLabel: @Composable () -> Unit = {
    Text("Label Name")
  }

  val saveLabelNameText: @Composable RowScope.() -> Unit = {
    Text("Save", fontWeight = FontWeight.Bold)
  }

  val cancelRenameLabelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Header row starting at the left edge: emoji, 8.dp gap, then the title.
   */
  val expandedPinsTitle: @Composable () -> Unit = {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment =
        Alignment.CenterVertically) {
      Text("📌",
          fontSize = AppTokens.Type.titleMd)
      Spacer(modifier = Modifier.width(8.dp))
      Text("Pay-As-You-Go: Expanded Pins",
          fontSize = 15.5.sp.fluid(),
          fontWeight = FontWeight.Bold)
    }
  }

  /**
   * Same color rule as the loading row: filterChipContent(false) when isTron is true, GreenLight
   * otherwise; the padding of 8.dp by 3.dp frames the text.
   */
  val freePinsIncludedText: @Composable () -> Unit = {
    Text("✓ First 3 Priority Pinned Contacts Included",
        color = if (WhoCallerThemeStyle.isTron()) WhoCallerThemeStyle.filterChipContent(false) else
            GreenLight,
        fontSize = AppTokens.Type.labelMd,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
  }

  /**
   * Accept and decline labels for the pins offer; the decline label uses the outline color at
   * 13.sp.
   */
  val unlockPinsText: @Composable RowScope.() -> Unit = {
    Text("Agree & Unlock Pins",
        fontSize = AppTokens.Type.labelLg,
        fontWeight = FontWeight.Bold)
  }

  val keepFreePinsText: @Composable RowScope.() -> Unit = {
    Text("Keep 3 Free Pins",
        color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
  }

  /**
   * At 32.dp this is the largest icon in the object.
   */
  val cloudRestoreIcon: @Composable () -> Unit = {
    TronIcon(Icons.Default.CloudDownload, contentDescription = "Restore Contacts",
        modifier = Modifier.size(32.dp), tint = MaterialTheme.colorScheme.primary)
  }

  /**
   * Title and body of the second restore dialog, which names only Cloud Drive and includes
   * personal notes.
   */
  val cloudRestoreTitle: @Composable () -> Unit = {
    Text("Restore Contacts", fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }

  val cloudRestoreMessage: @Composable () -> Unit = {
    Text("Would you like to restore your contacts, labels, and personal notes from your secure Cloud Drive? Any existing saved items will be safely preserved.",
        fontSize = 13.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * Confirm label of the second restore dialog.
   */
  val cloudRestoreNowText: @Composable RowScope.() -> Unit = {
    Text("Restore Now", fontWeight = FontWeight.Bold)
  }

  /**
   * Cancel here takes the outline color, unlike the plain Cancel labels elsewhere.
   */
  val cancelCloudRestoreText: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = MaterialTheme.colorScheme.outline)
  }

  /**
   * Photo source choices: each lays out a 16.dp icon with a null contentDescription, an 8.dp gap
   * and bold text.
   */
  val takePhotoButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("Take a photo", fontWeight = FontWeight.Bold)
  }

  /**
   * Gallery choice, built the same way as the camera choice above.
   */
  val chooseFromGalleryButtonContent: @Composable RowScope.() -> Unit = {
    TronIcon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("Choose from gallery", fontWeight = FontWeight.Bold)
  }

  /**
   * Cancel label for the photo source choices.
   */
  val cancelPhotoPickText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Title of the location notice, colored onSurface at titleMd size.
   */
  val placeNotFoundTitle: @Composable () -> Unit = {
    Text("We cannot find your place right now",
        fontSize = AppTokens.Type.titleMd,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurface)
  }

  /**
   * Dismiss label for the location notice.
   */
  val placeNotFoundNotNowText: @Composable RowScope.() -> Unit = {
    Text("Not now")
  }
}
