/*
 * Supplies fixed pieces of composable content: icons with set descriptions, sizes and tints,
 * icon-plus-label rows, and plain text prompts with matching example strings. Each value is built
 * once when the object is first used, so every caller shares the same lambda instance. None takes
 * parameters or holds state, so the order of use does not matter. Values typed RowScope.() -> Unit
 * can only be invoked where a RowScope receiver exists; the rest need no receiver.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContactPhone
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AppTokens
import com.example.ui.theme.DangerLight

/**
 * Holds the constant composable lambdas used by CallAlarmManagerDialog.
 */
internal object ComposableSingletonsCallAlarmManagerDialog {
    /**
     * Close icon sized by the shared small icon token, unlike the other Close icon further down,
     * which passes no modifier.
     */
    val closeIcon: @Composable () -> Unit = @Composable {
        TronIcon(
            imageVector = Icons.Default.Close, 
            contentDescription = "Close",
            modifier = Modifier.size(AppTokens.Icon.sm)
        )
    }

    /**
     * Icon and label content for the Test action; it needs a RowScope receiver.
     */
    val playIcon: @Composable RowScope.() -> Unit = @Composable {
        TronIcon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "Play",
            modifier = Modifier.size(13.dp)
        )
        // The 13dp icon plus this 3dp gap puts the label 16dp from the row's start.
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = "Test", 
            fontSize = AppTokens.Type.labelMd,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Same 13dp icon, 3dp gap and bold labelMd text as the Test content, so the Edit and Test
     * contents line up when placed side by side.
     */
    val editIcon: @Composable RowScope.() -> Unit = @Composable {
        TronIcon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit",
            modifier = Modifier.size(13.dp)
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = "Edit", 
            fontSize = AppTokens.Type.labelMd,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Icon-only content at 14dp, one step larger than the 13dp icons that sit beside labels.
     */
    val duplicateIcon: @Composable RowScope.() -> Unit = @Composable {
        TronIcon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Duplicate",
            modifier = Modifier.size(14.dp)
        )
    }

    /**
     * The DangerLight tint marks Delete as destructive; the Clear label uses the same color.
     */
    val deleteIcon: @Composable () -> Unit = @Composable {
        TronIcon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete",
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = DangerLight
        )
    }

    /**
     * No modifier or tint is passed, so size and color come from how TronIcon handles their
     * absence.
     */
    val editorCloseIcon: @Composable () -> Unit = @Composable {
        TronIcon(
            imageVector = Icons.Default.Close, 
            contentDescription = "Close"
        )
    }

    /**
     * Each prompt string is followed by an example string starting with "e.g.", and the two are
     * meant to be used as a pair.
     */
    val alarmPurposeLabel: @Composable () -> Unit = @Composable {
        Text("What is this alarm for?")
    }

    val alarmPurposePlaceholder: @Composable () -> Unit = @Composable {
        Text("e.g. Take your medicine before breakfast")
    }

    val staffNameLabel: @Composable () -> Unit = @Composable {
        Text("Staff Name & Designation")
    }

    val staffNamePlaceholder: @Composable () -> Unit = @Composable {
        Text("e.g. Rahul Sharma (Sales Executive)")
    }

    val workAssignmentLabel: @Composable () -> Unit = @Composable {
        Text("Work Assignment / Standup Deliverable Notes")
    }

    val workAssignmentPlaceholder: @Composable () -> Unit = @Composable {
        Text("e.g. Review deals in CRM and attend 9:30 AM team pipeline standup")
    }

    /**
     * The example text shows an Instagram reel address with its path cut off.
     */
    val reelLinkLabel: @Composable () -> Unit = @Composable {
        Text("Reel / Short Link (Instagram, YouTube, Web)")
    }

    val reelLinkPlaceholder: @Composable () -> Unit = @Composable {
        Text("https://www.instagram.com/reel/...")
    }

    /**
     * Link and Paste use the same literal color, so changing one without the other splits their
     * look.
     */
    val linkIcon: @Composable () -> Unit = @Composable {
        TronIcon(
            imageVector = Icons.Default.Link,
            contentDescription = "Link",
            tint = Color(0xFFFF6D00)
        )
    }

    val pasteIcon: @Composable () -> Unit = @Composable {
        TronIcon(
            imageVector = Icons.Default.ContentPaste,
            contentDescription = "Paste",
            tint = Color(0xFFFF6D00)
        )
    }

    /**
     * Small 11sp text that needs a RowScope receiver; Clear is tinted with DangerLight and Change
     * keeps the default color.
     */
    val clearLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Clear", color = DangerLight, fontSize = 11.sp)
    }

    val changeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Change", fontSize = 11.sp)
    }

    /**
     * The icon's description is null because the text beside it already says what the action does.
     * The 16dp icon plus the 8dp gap puts the text 24dp in.
     */
    val chooseLocalVideoRow: @Composable RowScope.() -> Unit = @Composable {
        TronIcon(
            imageVector = Icons.Default.Upload,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Or Choose Local Video From Phone", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }

    val contactNameLabel: @Composable () -> Unit = @Composable {
        Text("Contact Name / Caller Label (e.g. Self, Mom, Trainer)")
    }

    val pickContactIcon: @Composable () -> Unit = @Composable {
        // The primary color is read from MaterialTheme each time this runs, so the tint follows
        // the current theme even though the lambda itself is shared.
        TronIcon(imageVector = Icons.Default.Contacts, contentDescription = "Pick Contact", tint = MaterialTheme.colorScheme.primary)
    }

    val simulatePhoneNumberLabel: @Composable () -> Unit = @Composable {
        Text("Phone Number to simulate / check (Optional)")
    }

    val pickContactSearchIcon: @Composable () -> Unit = @Composable {
        TronIcon(imageVector = Icons.Default.PersonSearch, contentDescription = "Pick Contact", tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * Icon and text both use the theme's primary color, and the null icon description leaves the
     * text to name the action.
     */
    val pickFromPhonebookRow: @Composable RowScope.() -> Unit = @Composable {
        TronIcon(imageVector = Icons.Default.ContactPhone, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(6.dp))
        Text("Pick From Phonebook Contacts", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
    }

}
