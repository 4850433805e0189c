/*
 * Holds fixed pieces of composable UI for a caller profile screen and its dialogs: circular icon
 * badges, dialog titles and body text, text-field placeholders, and the labels and icon-plus-text
 * rows for buttons. Each piece is a stored lambda in a singleton object, so a caller passing one
 * gets the same instance every time. Values typed as plain composable functions fit title, text,
 * placeholder and icon slots. Values with a RowScope receiver fit Material3 button content, which
 * lays its children out in a Row. None takes parameters, and colours are read from MaterialTheme
 * when the piece is composed, so no call order or shared state is involved.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Comment
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AppTokens
import com.example.ui.theme.BlueLight
import com.example.ui.theme.fluid
import com.example.ui.theme.IndigoLight

/**
 * Holds only read-only properties and no mutable state; each lambda is created once, when the
 * object is first accessed, and every later read returns that same instance.
 */
internal object ComposableSingletonsCallerProfileDialogKt {
    /**
     * A 30 dp circle with a 15 dp edit icon centred in it; the surface colour at 80% alpha lets
     * the content behind the badge show through a little.
     */
    internal val editContactBadge: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)),
            contentAlignment = Alignment.Center
        ) {
            TronIcon(Icons.Default.Edit, "Edit Contact", Modifier.size(15.dp), MaterialTheme.colorScheme.primary)
        }
    }

    /**
     * Same 30 dp translucent circle as the edit badge, but the close icon is sized by
     * AppTokens.Icon.sm and tinted onSurface instead of primary.
     */
    internal val closeBadge: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)),
            contentAlignment = Alignment.Center
        ) {
            TronIcon(Icons.Default.Close, "Close", Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.onSurface)
        }
    }

    // Start of group: Photo picker & removal dialog
    internal val contactPhotoTitle: @Composable () -> Unit = {
        Text("Contact Photo", fontSize = AppTokens.Type.titleSm, fontWeight = FontWeight.Bold)
    }

    /**
     * Plain composable type, so it fits a text or body slot rather than a button.
     */
    internal val contactPhotoText: @Composable () -> Unit = {
        Text("Update or remove profile photo for this contact.", fontSize = AppTokens.Type.labelLg)
    }

    /**
     * The RowScope receiver is what lets this value be passed as Material3 button content; the
     * receiver-less values in this object cannot go there.
     */
    internal val chooseNewPhotoLabel: @Composable RowScope.() -> Unit = {
        Text("Choose New Photo", fontWeight = FontWeight.Bold)
    }

    /**
     * Tinted with the theme error colour to mark removal as the destructive choice.
     */
    internal val removePhotoLabel: @Composable RowScope.() -> Unit = {
        Text("Remove Photo", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
    }

    /**
     * A bare 17 dp icon with no badge background around it.
     */
    internal val editNameIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Edit, "Edit Contact Name", Modifier.size(17.dp), MaterialTheme.colorScheme.primary)
    }

    /**
     * Fixed white text, so unlike the theme-driven labels it does not change between colour
     * schemes.
     */
    internal val useThisNameLabel: @Composable RowScope.() -> Unit = {
        Text("Use this name", color = Color.White, fontWeight = FontWeight.Bold)
    }

    internal val notThisOneLabel: @Composable RowScope.() -> Unit = {
        Text("Not this one", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold)
    }

    // Start of group: Edit name dialog
    internal val fullNamePlaceholder: @Composable () -> Unit = {
        Text("Enter full name...")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = MaterialTheme.colorScheme.outline)
    }

    internal val saveNameLabel: @Composable RowScope.() -> Unit = {
        Text("Save Name", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * Uses the smaller labelMd token and the primary colour.
     */
    internal val unmarkSpamLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Unmark Spam",
            color = MaterialTheme.colorScheme.primary,
            fontSize = AppTokens.Type.labelMd,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * maxLines = 1 keeps the label on a single line; the 11.5 sp size is passed through fluid
     * rather than used directly.
     */
    internal val shareContactRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Share, "Share", Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text("Share Contact", fontSize = fluid(11.5.sp), fontWeight = FontWeight.SemiBold, maxLines = 1)
    }

    /**
     * Placeholder showing sample caller names.
     */
    internal val callerNamePlaceholder: @Composable () -> Unit = {
        Text("e.g. Ramesh Plumbing, HDFC Branch", fontSize = AppTokens.Type.labelMd)
    }

    internal val saveCallerNameLabel: @Composable RowScope.() -> Unit = {
        Text("Save Caller Name", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold)
    }

    /**
     * Icon, 4 dp gap, then text, the same layout as the share row but with a labelMd-sized label.
     */
    internal val updateRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Edit, "Edit", Modifier.size(14.dp), MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(4.dp))
        Text("Update", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold)
    }

    /**
     * Uses a fixed 12 sp rather than an AppTokens size.
     */
    internal val smallCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }

    internal val reviewPlaceholder: @Composable () -> Unit = {
        Text("Write your review or caller details here...", fontSize = AppTokens.Type.labelMd)
    }

    /**
     * Passes null as the icon description, leaving the adjacent text to name the action.
     */
    internal val chatRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.AutoMirrored.Filled.Message, null, Modifier.size(15.dp))
        Spacer(Modifier.width(4.dp))
        Text("Chat", fontSize = fluid(11.5.sp), fontWeight = FontWeight.Bold)
    }

    /**
     * Only the icon is tinted BlueLight; the text keeps the default colour.
     */
    internal val smsRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Comment, null, Modifier.size(15.dp), BlueLight)
        Spacer(Modifier.width(4.dp))
        Text("SMS", fontSize = fluid(11.5.sp), fontWeight = FontWeight.Bold)
    }

    /**
     * Uses a 6 dp gap, wider than the 4 dp used beside the 14–15 dp icons, to go with the larger
     * AppTokens.Icon.sm icon.
     */
    internal val addToContactsRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.PersonAdd, "Add", Modifier.size(AppTokens.Icon.sm))
        Spacer(Modifier.width(6.dp))
        Text("Add to WhoCaller Contacts", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold)
    }

    /**
     * Both the icon and the text use IndigoLight, so the whole row shares one accent colour.
     */
    internal val suggestNameRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.CloudUpload, "Suggest Name", Modifier.size(AppTokens.Icon.sm), IndigoLight)
        Spacer(Modifier.width(6.dp))
        Text(
            "Suggest Name to Cloud Directory",
            color = IndigoLight,
            fontSize = AppTokens.Type.labelMd,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Uses the error colour at 75% alpha, which tones down the delete icon compared with the
     * full-strength error text.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.Delete,
            "Delete call log",
            Modifier.size(AppTokens.Icon.sm),
            MaterialTheme.colorScheme.error.copy(alpha = 0.75f)
        )
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close", fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.Bold)
    }

    /**
     * Uses Material3 Icon directly rather than TronIcon, with a fixed 24 dp size and a white tint
     * that ignores the theme.
     */
    internal val whiteCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Close", Modifier.size(24.dp), tint = Color.White)
    }
}
