package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.GreenLight
import com.example.ui.theme.fluid

// Shared composable content used by the contact editor and its delete confirmation dialog.
internal object ComposableSingletonsContactEditorDialogKt {

    // Close icon
    internal val closeIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, "Close", Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // Name field label
    internal val fullNameLabel: @Composable () -> Unit = {
        Text(text = "Full Name", fontSize = AppTokens.Type.labelMd)
    }

    // Name field placeholder
    internal val fullNamePlaceholder: @Composable () -> Unit = {
        Text(text = "e.g. John Doe", fontSize = AppTokens.Type.labelMd)
    }

    // Name field leading icon
    internal val fullNameIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Person, null, Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.primary)
    }

    // Phone field label
    internal val phoneNumberLabel: @Composable () -> Unit = {
        Text(text = "Phone Number", fontSize = AppTokens.Type.labelMd)
    }

    // Phone field placeholder
    internal val phoneNumberPlaceholder: @Composable () -> Unit = {
        Text(text = "+91 98765 43210", fontSize = AppTokens.Type.labelMd)
    }

    // Phone field leading icon
    internal val phoneNumberIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Phone, null, Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.primary)
    }

    // Small label icon
    internal val smallLabelIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Label, null, Modifier.size(12.dp))
    }

    // Custom label field label
    internal val customLabelFieldLabel: @Composable () -> Unit = {
        Text(text = "Custom Label", fontSize = AppTokens.Type.labelMd)
    }

    // Custom label field placeholder
    internal val customLabelPlaceholder: @Composable () -> Unit = {
        Text(text = "Type custom label (e.g. Supplier, Gym)", fontSize = AppTokens.Type.micro)
    }

    // Notes field label
    internal val notesLabel: @Composable () -> Unit = {
        Text(text = "CRM Notes / Address / Info (Optional)", fontSize = AppTokens.Type.labelMd)
    }

    // Notes field placeholder
    internal val notesPlaceholder: @Composable () -> Unit = {
        Text(text = "Enter private notes, business terms, address...", fontSize = AppTokens.Type.micro)
    }

    // Notes field leading icon
    internal val notesIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Notes, null, Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.outline)
    }

    // Delete button content
    internal val deleteRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Delete, "Delete", Modifier.size(AppTokens.Icon.sm))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Delete", fontSize = AppTokens.Type.labelLg.fluid(), fontWeight = FontWeight.Bold)
    }

    // Cancel button content
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", fontSize = AppTokens.Type.labelLg.fluid(), fontWeight = FontWeight.SemiBold)
    }

    // Delete confirmation icon
    internal val deleteWarningIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Warning, null, Modifier.size(32.dp), MaterialTheme.colorScheme.error)
    }

    // Delete confirmation title
    internal val deleteContactTitle: @Composable () -> Unit = {
        Text(text = "Delete Contact?", color = MaterialTheme.colorScheme.onSurface, fontSize = AppTokens.Type.titleMd, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }

    // Delete confirmation button content
    internal val deletePermanentlyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Delete Permanently", fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.Bold)
    }

    // Delete confirmation cancel button content
    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", color = MaterialTheme.colorScheme.outline, fontSize = AppTokens.Type.labelLg)
    }
}


/*
 * Holds reusable pieces of Compose UI, icons and text labels, that callers pass into slots such as
 * button content, leading or trailing icons, labels and placeholders. Each piece is a composable
 * lambda stored in a val on a singleton object, so every use gets the same instance. The lambdas
 * read MaterialTheme and AppTokens only when they are invoked. That means their colors and sizes
 * follow whichever theme encloses the caller at that moment. The lambdas hold no state and can be
 * called in any order.
 */
object ComposableSingletons {
    object CreatorProfileDialogKt {
        /**
         * Invoking this lambda does not create a new lambda; the same object is reused by every
         * caller. Its tint is read from the colorScheme in effect where it is composed, not where
         * it was defined.
         */
        internal val closeIcon: @Composable () -> Unit = {TronIcon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )}
        internal val copyIcon: @Composable () -> Unit = {TronIcon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy",
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = MaterialTheme.colorScheme.primary
        )}
        internal val shareIcon: @Composable () -> Unit = {TronIcon(
            imageVector = Icons.Default.Share,
            contentDescription = "Share",
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = GreenLight
        )}
        /**
         * Unlike the other icons, this tint is a fixed ARGB literal, so it does not change with
         * the theme's color scheme.
         */
        internal val previewIcon: @Composable () -> Unit = {TronIcon(
            imageVector = Icons.Default.OpenInBrowser,
            contentDescription = "Preview",
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = Color(0xFF8B5CF6)
        )}
        /**
         * The RowScope receiver means this can only be invoked inside a row-based slot such as a
         * button's content. The icon's contentDescription is null, so screen readers rely on the
         * "Remove" text instead. The 4.dp Spacer sets the horizontal gap between the icon and the
         * text.
         */
        internal val removeOutlinedButtonContent: @Composable RowScope.() -> Unit = {TronIcon(Icons.Default.Delete, null, modifier = Modifier.size(14.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("Remove", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold)}
        /**
         * Placeholders and labels like this one take their size from AppTokens.Type, so changing a
         * token resizes every field that uses it.
         */
        internal val nameOrBrandPlaceholder: @Composable () -> Unit = {Text("Your name or brand", fontSize = AppTokens.Type.labelMd)}
        /**
         * The 4.dp end padding leaves space between the "@" and whatever follows it in the
         * caller's slot.
         */
        internal val atSymbol: @Composable () -> Unit = {Text(
            "@",
            modifier = Modifier.padding(end = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.ExtraBold
        )}
        internal val describeProfilePlaceholder: @Composable () -> Unit = {Text("Describe your profile...", fontSize = AppTokens.Type.labelMd)}
        internal val iconLabel: @Composable () -> Unit = {Text("Icon", fontSize = AppTokens.Type.labelSm)}
        internal val whatsAppExample: @Composable () -> Unit = {Text("e.g. WhatsApp", fontSize = AppTokens.Type.labelMd)}
        internal val titleLabel: @Composable () -> Unit = {Text("Title", fontSize = AppTokens.Type.labelSm)}
        internal val urlLabel: @Composable () -> Unit = {Text("URL", fontSize = AppTokens.Type.labelSm)}
        /**
         * This prefix uses a literal 11.sp rather than an AppTokens size, so token changes do not
         * affect it.
         */
        internal val httpsPrefix: @Composable () -> Unit = {Text("https://", fontSize = 11.sp)}
        /**
         * Both the icon ("Add") and the text carry labels, so assistive technology may announce
         * the action twice.
         */
        internal val addToProfileButtonContent: @Composable RowScope.() -> Unit = {TronIcon(Icons.Default.Add, "Add", modifier = Modifier.size(14.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("Add to Profile", fontSize = AppTokens.Type.labelMd)}
        /**
         * This has the same content as iconLabel; the two are separate instances, so editing one
         * does not change the other. The same holds for titleLabelAlt, urlLabelAlt and
         * atSymbolAlt.
         */
        internal val iconLabelAlt: @Composable () -> Unit = {Text("Icon", fontSize = AppTokens.Type.labelSm)}
        internal val titleLabelAlt: @Composable () -> Unit = {Text("Title", fontSize = AppTokens.Type.labelSm)}
        internal val urlLabelAlt: @Composable () -> Unit = {Text("URL", fontSize = AppTokens.Type.labelSm)}
        internal val cancelOutlinedButtonContent: @Composable RowScope.() -> Unit = {Text("Cancel", fontSize = AppTokens.Type.labelMd)}
        internal val saveButtonContent: @Composable RowScope.() -> Unit = {Text("Save", fontSize = AppTokens.Type.labelMd)}
        internal val editIcon: @Composable () -> Unit = {TronIcon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit",
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = MaterialTheme.colorScheme.primary
        )}
        internal val deleteIcon: @Composable () -> Unit = {TronIcon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete",
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = MaterialTheme.colorScheme.error
        )}
        /**
         * This matches deleteIcon except that it has no size modifier, so it takes whatever size
         * TronIcon uses when no size is given.
         */
        internal val deleteIconNoLabel: @Composable () -> Unit = {TronIcon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete",
            tint = MaterialTheme.colorScheme.error
        )}
        internal val removeLinkTitle: @Composable () -> Unit = {Text("Remove Link?", fontWeight = FontWeight.Bold)}
        /**
         * Neither this nor the Cancel text below sets a fontSize, so both use the size that the
         * enclosing Text style supplies.
         */
        internal val removeButtonText: @Composable RowScope.() -> Unit = {Text("Remove")}
        internal val cancelOutlinedText: @Composable RowScope.() -> Unit = {Text("Cancel")}
        internal val atSymbolAlt: @Composable () -> Unit = {Text(
            "@",
            modifier = Modifier.padding(end = 4.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.ExtraBold
        )}
        /**
         * This is only a hint string; it does not restrict what the field accepts.
         */
        internal val linkPlaceholder: @Composable () -> Unit = {Text("e.g. LINK, PRICE, SCALE, GUIDE", fontSize = AppTokens.Type.labelMd)}
        internal val openButtonText: @Composable RowScope.() -> Unit = {Text("Open", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold)}
        /**
         * This is static placeholder text with the labelMd size and no color override.
         */
        internal val simulatedCommentPlaceholder: @Composable () -> Unit = {Text("Simulated comment...", fontSize = AppTokens.Type.labelMd)}
    }
}
