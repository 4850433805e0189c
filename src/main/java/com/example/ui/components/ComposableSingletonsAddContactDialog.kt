/*
 * Holds the fixed pieces of a contact-entry dialog as top-level values: field labels, leading
 * icons, and a Cancel and a Save Contact row. Because each is a `val`, every lambda is built once
 * and the same instance is reused on each read. The getters further down each return one of these
 * values unchanged. Nothing here holds state, so they can be read in any order.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid

internal val fullNameLabel: @Composable () -> Unit = { Text("Full Name", fontSize = AppTokens.Type.labelMd) }

/**
 * A null `contentDescription` makes accessibility services skip the icon, so only the field label
 * is announced.
 */
internal val fullNameIcon: @Composable () -> Unit = { TronIcon(imageVector = Icons.Default.Badge, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary) }

internal val phoneNumberLabel: @Composable () -> Unit = { Text("Phone Number", fontSize = AppTokens.Type.labelMd) }

internal val phoneNumberIcon: @Composable () -> Unit = { TronIcon(imageVector = Icons.Default.Phone, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary) }

internal val customTagLabel: @Composable () -> Unit = { Text("Custom Tag (Optional)", fontSize = AppTokens.Type.labelMd) }

internal val notesLabel: @Composable () -> Unit = { Text("Notes & Business Details (Optional)", fontSize = AppTokens.Type.labelMd) }

/**
 * The Notes icon is tinted `onSurfaceVariant`, unlike the Badge and Phone icons, which use
 * `primary`.
 */
internal val notesIcon: @Composable () -> Unit = { TronIcon(imageVector = Icons.Default.Notes, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }

/**
 * The `RowScope` receiver means this lambda can only be invoked where a `RowScope` is in scope.
 * Inside, a nested `Row` places the icon and text 4 dp apart and centres them vertically.
 */
internal val cancelRow: @Composable RowScope.() -> Unit = { Row(
    horizontalArrangement = Arrangement
        .spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    TronIcon(
        imageVector = Icons.Default.Close,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
    )
    // `softWrap = false`, `maxLines = 1` and `Ellipsis` together keep the label on a single line
    // and cut it with an ellipsis when space runs short.
    Text(
        "Cancel",
        fontSize = fluid(
            13.sp,
            11.sp,
            13.5.sp
        ),
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
} }

/**
 * Same layout as the Cancel row, but with 5 dp spacing, a 16 dp icon and bold text instead of 4
 * dp, 15 dp and semibold.
 */
internal val saveContactRow: @Composable RowScope.() -> Unit = { Row(
    horizontalArrangement = Arrangement
        .spacedBy(5.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    TronIcon(
        imageVector = Icons.Default.Check,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    // Shares the Cancel row's `fluid` arguments, so both button labels get the same size whatever
    // `fluid` resolves them to.
    Text(
        "Save Contact",
        fontSize = fluid(
            13.sp,
            11.sp,
            13.5.sp
        ),
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
} }
val getNotesIcon: @Composable () -> Unit
    @Suppress("NOTHING_TO_INLINE")
    @Composable get() = notesIcon

val getSaveContactRow: @Composable RowScope.() -> Unit
    @Suppress("NOTHING_TO_INLINE")
    @Composable get() = saveContactRow

val getFullNameIcon: @Composable () -> Unit
    @Suppress("NOTHING_TO_INLINE")
    @Composable get() = fullNameIcon

val getPhoneNumberLabel: @Composable () -> Unit
    @Suppress("NOTHING_TO_INLINE")
    @Composable get() = phoneNumberLabel

val getPhoneNumberIcon: @Composable () -> Unit
    @Suppress("NOTHING_TO_INLINE")
    @Composable get() = phoneNumberIcon

val getFullNameLabel: @Composable () -> Unit
    @Suppress("NOTHING_TO_INLINE")
    @Composable get() = fullNameLabel

/**
 * Returns the Cancel row, which keeps its `RowScope` receiver type.
 */
val getCancelRow: @Composable RowScope.() -> Unit
    @Suppress("NOTHING_TO_INLINE")
    @Composable get() = cancelRow

val getNotesLabel: @Composable () -> Unit
    @Suppress("NOTHING_TO_INLINE")
    @Composable get() = notesLabel

/**
 * This getter and the others above are public, while the values they return stay `internal`.
 */
val getCustomTagLabel: @Composable () -> Unit
    @Suppress("NOTHING_TO_INLINE")
    @Composable get() = customTagLabel
