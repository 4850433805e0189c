/*
 * Provides slot lambdas for a live-location sharing dialog: a centred bold title, a muted cancel
 * label for a button content slot, and an empty lambda.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.screens.CrmWhatsAppChannel
import com.example.ui.screens.crmWhatsAppIntent
import com.example.ui.screens.launchCrmWhatsApp
import com.example.ui.theme.AppShape
import com.example.ui.theme.BusinessTeal
import com.example.ui.theme.GreenLight
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.LocationShareHelper
import com.example.util.WhatsAppCloudApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Emits no UI when invoked, so passing it to a slot leaves that slot blank.
 */
val shareLocationEmpty: @Composable () -> Unit = {}

/**
 * Same muted labelLarge styling as the location-off dialog's not-now label, keeping dismiss
 * actions consistent.
 */
val cancelText: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge
    )
}

val shareLiveLocationTitle: @Composable () -> Unit = {
    Text(
        text = "Share your live location",
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.fillMaxWidth()
    )
}


/*
 * Builds a dialog that shares a location with a contact through one of two chat apps.
 * LocationShareDialog owns all the state: a map of which apps are installed, filled off the main
 * thread through isChannelInstalled, and an optional place picked by the user that replaces the
 * passed coordinates. From whichever coordinates are active it builds the message, the maps link
 * and a readable label. It passes these down to LocationSharePreview and to one
 * LocationShareChoice row per app, and both of those only render what they are given. Tapping a
 * row sends the message through that app and always closes the dialog.
 */
/**
 * Dialog that shares the live location with a contact through one of the chat apps.
 */
@Composable
fun LocationShareDialog(
    phone: String,
    displayName: String,
    latitude: Double,
    longitude: Double,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Resolve whether each app is installed on this device, off the main thread.
    var channelInstalled by remember { mutableStateOf<Map<CrmWhatsAppChannel, Boolean>>(emptyMap()) }
    // Keyed on phone, so the check reruns only when the phone changes. Until it finishes, the map
    // is empty and every lookup below yields null rather than false.
    LaunchedEffect(phone) {
        channelInstalled = withContext(Dispatchers.IO) {
            // Checks every enum value, so a channel with no row here still gets an entry in the
            // map.
            CrmWhatsAppChannel.values().associateWith { channel -> context.isChannelInstalled(channel) }
        }
    }
    val trimmedName = displayName.trim()
    // Holds the place chosen in LocationSharePlacePicker, which receives this same MutableState.
    // It is null until a choice is made, and it is remembered without keys, so a new latitude or
    // longitude does not clear it.
    val customPayload = remember { mutableStateOf<LocationSharePayload?>(null) }
    val activePayload = customPayload.value
    // A chosen place wins. Without one, the coordinates passed to the dialog are shared.
    val shareLatitude = activePayload?.latitude ?: latitude
    val shareLongitude = activePayload?.longitude ?: longitude
    // A blank name becomes null, so the helpers get no name at all. For example, "  " trims to ""
    // and then becomes null.
    val safeName = trimmedName.ifEmpty { null }
    val message = LocationShareHelper.shareMessage(
        latitude = shareLatitude,
        longitude = shareLongitude,
        displayName = safeName
    )
    val mapsLink = LocationShareHelper.mapsLink(shareLatitude, shareLongitude, safeName)
    // With no picked place, orEmpty turns the missing label into "", so the helper sees an empty
    // string.
    val placeLabel = plainLocationShareLabel(activePayload?.placeLabel.orEmpty())
    // If there is no usable place label, the preview falls back to a description of the raw
    // coordinates.
    val displayLocation = placeLabel.ifEmpty {
        LocationShareHelper.describe(shareLatitude, shareLongitude)
    }
    // Sends only when crmWhatsAppIntent can build an intent for this phone and channel. Otherwise
    // the user sees a notice and confirmShared is skipped. onDismiss runs in both branches, so
    // every tap closes the dialog.
    val sendTo: (CrmWhatsAppChannel) -> Unit = { channel ->
        if (crmWhatsAppIntent(phone, message, channel) == null) {
            TronConsoleNotifier.notify(context, "This number cannot be reached on chat right now.")
        } else {
            launchCrmWhatsApp(context, phone, message, channel)
            LocationShareHelper.confirmShared(shareLatitude, shareLongitude)
        }
        onDismiss()
    }

    val dialogScroll = rememberScrollState()
    // In the Tron style the body is neither capped nor scrollable. In the other style it stops at
    // BODY_SCROLL_CEILING and scrolls beyond that.
    val bodyScrollMod = if (WhoCallerThemeStyle.isTron()) Modifier
    else Modifier.heightIn(max = BODY_SCROLL_CEILING).verticalScroll(dialogScroll)
    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        icon = {},
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp), content = cancelText)
        },
        neutralButton = {},
        title = "Share location",
        text = {
            Column(modifier = Modifier.fillMaxWidth().then(bodyScrollMod)) {
                Text(
                    text = if (trimmedName.isEmpty()) {
                        "You are about to send your live location to this contact."
                    } else {
                        "You are about to send your live location to $trimmedName."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.heightIn(min = 10.dp))
                // The picker's initial value always uses the dialog's own coordinates, not the
                // current selection, so it can offer the original location back.
                LocationSharePlacePicker(
                    initial = LocationSharePayload(latitude, longitude, null, ""),
                    selected = customPayload,
                    onDismiss = onDismiss
                )
                Spacer(Modifier.heightIn(min = 10.dp))
                // The maps link is shown as the secondary line under the label.
                LocationSharePreview(label = displayLocation, coordinates = mapsLink)
                Spacer(Modifier.heightIn(min = 12.dp))
                // The installed value stays null until the background check finishes, so the row
                // remains tappable while loading.
                LocationShareChoice(
                    label = CrmWhatsAppChannel.WHATSAPP.label,
                    icon = Icons.AutoMirrored.Filled.Message,
                    color = GreenLight,
                    installed = channelInstalled[CrmWhatsAppChannel.WHATSAPP],
                    onClick = { sendTo(CrmWhatsAppChannel.WHATSAPP) }
                )
                Spacer(Modifier.heightIn(min = 8.dp))
                LocationShareChoice(
                    label = CrmWhatsAppChannel.WHATSAPP_BUSINESS.label,
                    icon = Icons.Default.BusinessCenter,
                    color = BusinessTeal,
                    installed = channelInstalled[CrmWhatsAppChannel.WHATSAPP_BUSINESS],
                    onClick = { sendTo(CrmWhatsAppChannel.WHATSAPP_BUSINESS) }
                )
            }
        }
    )
}

@Composable
private fun LocationSharePreview(label: String, coordinates: String) {
    val isTron = WhoCallerThemeStyle.isTron()
    // The same shape is used to clip the row, so the ripple and content follow the cut or rounded
    // corners.
    val shape = if (isTron) TronCutShape(12.dp) else RoundedCornerShape(AppShape.md)
    val containerColor = if (isTron) TronSurfaceVariant else MaterialTheme.colorScheme.surfaceVariant
    // The Tron panel draws its own fill and border, so the plain background is used only outside
    // the Tron style.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isTron) Modifier.tronConsolePanel(
                    fillColor = TronSurfaceVariant,
                    borderColor = TronGoldBright,
                    reticleColor = TronGold,
                    cut = 12.dp,
                    borderWidth = 1.dp
                ) else Modifier.background(containerColor, shape)
            )
            .clip(shape)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TronIcon(Icons.Default.LocationOn, null, Modifier.size(18.dp), if (isTron) TronGoldBright else MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text("Your live location", style = MaterialTheme.typography.labelMedium, color = if (isTron) TronGoldBright else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.heightIn(min = 4.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium, color = if (isTron) TronGoldBright else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        Spacer(Modifier.heightIn(min = 2.dp))
        // The link can be long, so it is limited to two lines and ends with an ellipsis.
        Text(
            text = coordinates,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Label, icon color and "Not on this phone" caption for one chat app target
// in the share-location dialog.
@Composable
private fun LocationShareChoice(
    label: String,
    icon: ImageVector,
    color: Color,
    installed: Boolean?,
    onClick: () -> Unit
) {
    val isTron = WhoCallerThemeStyle.isTron()
    val shape = if (isTron) TronCutShape(12.dp) else RoundedCornerShape(AppShape.md)
    // null while the installed-check is still resolving: stay tappable so a
    // fast tap isn't swallowed; a confirmed absence fades the row and blocks taps.
    val unavailable = installed == false
    // The minimum height of 56 dp keeps each row a comfortable touch target. Clicks are disabled
    // only when the app is confirmed missing.
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
        .then(
            if (isTron) Modifier.tronConsolePanel(
                fillColor = TronSurfaceVariant,
                borderColor = TronGoldBright,
                reticleColor = TronGold,
                cut = 12.dp,
                borderWidth = 1.dp
            ) else Modifier.background(
                MaterialTheme.colorScheme.surfaceVariant,
                shape
            )
        )
        .clip(shape)
        .clickable(enabled = !unavailable, role = Role.Button, onClick = onClick)

    Box(modifier = rowModifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A missing app dims the icon to 45% alpha while keeping its hue.
            TronIcon(icon, null, Modifier.size(20.dp), if (unavailable) {
                color.copy(alpha = 0.45f)
            } else {
                color
            })
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    label,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (unavailable) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else if (isTron) {
                        TronGoldBright
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    fontWeight = FontWeight.Bold
                )
                // The caption appears only on a confirmed false, never while the check is still
                // pending.
                if (installed == false) {
                    Text(
                        "Not on this phone",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

// Whether the app behind a channel is installed on this device.
private fun Context.isChannelInstalled(channel: CrmWhatsAppChannel): Boolean = when (channel) {
    // The when is used as an expression over the enum, so it must cover every value. Adding a
    // channel means adding a branch here.
    CrmWhatsAppChannel.WHATSAPP -> WhatsAppCloudApiService.isWhatsAppInstalled(this)
    CrmWhatsAppChannel.WHATSAPP_BUSINESS -> WhatsAppCloudApiService.isWhatsAppBusinessInstalled(this)
}

/**
 * This is the maximum height of the dialog body before it scrolls, used only outside the Tron
 * style.
 */
private val BODY_SCROLL_CEILING = 420.dp
