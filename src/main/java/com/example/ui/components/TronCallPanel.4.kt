/*
 * Renders one call-log entry as a stacked card: a caption row, optional header and full-width name
 * and number lines, an identity row ending in the call button, then the subtitle, rating, SIM
 * badge, rate button, quick-action pills, extra content and a collapsible action matrix.
 * Everything comes from parameters, and each nullable callback hides its control when null. The
 * caller name comes from resolveConsoleCallerName and the photo from ProfilePhotoHelper's cache. A
 * single pulse animation drives every name and number line. The caller owns the expansion state by
 * passing expanded and handling onExpand.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.example.data.model.CallType
import com.example.ui.theme.TronType
import com.example.ui.theme.tronAmber
import com.example.ui.theme.tronAmberBright
import com.example.ui.theme.tronCyan
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronRed
import com.example.ui.theme.tronSurfaceVariant
import com.example.ui.theme.tronTextSecondary
import com.example.util.ProfilePhotoHelper

import java.util.Locale

/** Call card: HUD captions, caller identity, call action, rating row and optional quick actions / action matrix. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TronCallCard(
    displayName: String,
    phoneNumber: String,
    timeLabel: String,
    durationLabel: String,
    actionEnabled: Boolean,
    modifier: Modifier = Modifier,
    type: CallType? = CallType.INCOMING,
    animate: Boolean = false,
    starred: Boolean = false,
    rating: Float = 0f,
    ratingVotes: Int = 0,
    callCount: Int = 1,
    simLabel: String? = null,
    statusLabel: String? = null,
    subtitle: String? = null,
    showWaveform: Boolean = false,
    showQuickActions: Boolean = true,
    /** When false, the name/number/avatar block is omitted; rating, extras and the action matrix still show. */
    showIdentity: Boolean = true,
    extraContent: (@Composable () -> Unit)? = null,
    /** When true, renders a "RATE CALLER" CTA when a rate action is supplied. */
    showRateCaller: Boolean = true,
    /** When false, hides the star rating row. */
    showRating: Boolean = true,
    /** When false, hides the collapsible ACTION MATRIX block. */
    showActionMatrix: Boolean = true,
    /** Glyph for [TronCallActionButton]. */
    callGlyph: ImageVector = Icons.Default.Call,
    onClick: (() -> Unit)? = null,
    onCall: (() -> Unit)? = null,
    onWhatsApp: (() -> Unit)? = null,
    onBusiness: (() -> Unit)? = null,
    onCopyPhone: (() -> Unit)? = null,
    onRate: (() -> Unit)? = null,
    /** Handler for the action-matrix expand row. */
    onExpand: (() -> Unit)? = null,
    expanded: Boolean = false,
    /** Shown inside the action-matrix plate when [expanded]. */
    matrixContent: (@Composable () -> Unit)? = null,
    /** Optional row below the HUD captions, above the name and number lines. */
    headerContent: (@Composable () -> Unit)? = null,
    nameText: String? = null,
    numberText: String? = null,
    /** When set and not blank, replaces the on-screen number. */
    numberOverride: String? = null,
) {
    // Only CallType.MISSED counts here, so a null type behaves like any other non-missed call.
    // This flag picks both the status caption text and its red tint.
    val isMissed = type == CallType.MISSED
    // Only a null subtitle falls back to the default, so an empty string still replaces it. For
    // example, timeLabel "10:42" and durationLabel "3m" give "10:42 - DURATION: 3m".
    val resolvedSubtitle = subtitle ?: "${timeLabel} - DURATION: ${durationLabel}"
    // A blank override such as "  " falls back to phoneNumber. This value feeds only the number
    // line in the identity row.
    val displayNumber = numberOverride?.takeIf { it.isNotBlank() } ?: phoneNumber
    // The resolution runs again only when the name, the number or the animate flag changes. Its
    // hasRealFace, shownName and isStandIn results steer the identity block below.
    val resolved = remember(displayName, phoneNumber, animate) {
        resolveConsoleCallerName(displayName, phoneNumber, animate)
    }
    val context = LocalContext.current
    // The version is used as a key for the lookup below, so when it changes on a recomposition,
    // the cached photo is fetched again for the same number.
    val photoVersion = ProfilePhotoHelper.photoUpdateVersion.longValue
    val photoBitmap = remember(context, phoneNumber, photoVersion) {
        ProfilePhotoHelper.getContactPhotoBitmapCached(context, phoneNumber)
    }
    // The conversion is cached per bitmap instance. A null bitmap stays null, so the avatar gets
    // no photo.
    val photoImage = remember(photoBitmap) { photoBitmap?.asImageBitmap() }
    // A single 2200 ms reversing 0-to-1 animation is shared by every name and number line, so they
    // breathe in step.
    val pulse = rememberTronFloat(2200, 0f, 1f, RepeatMode.Reverse, FastOutSlowInEasing, "tronCallCardBreath")
    // The caller's modifier comes first, and fillMaxWidth is added to it before the plate styling
    // wraps the chain.
    val plate = tronRadiantPlate(modifier.fillMaxWidth(), radius = 16.dp)
    // The clickable modifier is added only when a handler exists, so a card without onClick gets
    // no click handling or ripple.
    val clickMod = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier

    // The click modifier sits before the padding, so the whole plate, padding included, is the tap
    // area.
    Box(plate.then(clickMod).padding(horizontal = 14.dp, vertical = 12.dp), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxWidth()) {
            // HUD captions (SECURE LINK / status).
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TronHudCaption("SECURE LINK", tint = tronAmber)
                Spacer(Modifier.weight(1f))
                // A non-null statusLabel replaces the text, but the tint still follows isMissed. A
                // custom label on a missed call is therefore still red.
                TronHudCaption(
                    text = statusLabel ?: if (isMissed) "MISSED CALL" else "[ SECURE SIGNAL ]",
                    tint = if (isMissed) tronRed else tronGoldBright,
                )
            }
            Spacer(Modifier.height(6.dp))
            // The header and its 10 dp gap appear only together, so no empty gap is left when
            // there is no header.
            if (headerContent != null) {
                headerContent()
                Spacer(Modifier.height(10.dp))
            }
            // Optional full-width name and number lines.
            if (!nameText.isNullOrBlank()) {
                TronCallName(nameText, pulse, animate, Modifier.fillMaxWidth())
                Spacer(Modifier.height(4.dp))
            }
            if (!numberText.isNullOrBlank()) {
                // The override is applied here too, so this line and the identity row show the
                // same number when an override is set.
                val hubNumber = if (numberOverride?.isNotBlank() == true) numberOverride else numberText
                TronCallNumber(hubNumber, pulse, animate, Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // When identity is hidden, the weighted spacer in the else branch takes the free
                // width, which keeps the call button on the right edge.
                if (showIdentity) {
                // Left block: name + number fill the column so the action button pins hard-right.
                Column(Modifier.weight(1f)) {
                    // With a face, the avatar and the name share one row, and the name's weight
                    // makes it take the width left after the 40 dp avatar and the 10 dp gap.
                    if (resolved.hasRealFace) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            HologramAvatar(
                                number = phoneNumber,
                                name = resolved.shownName,
                                size = 40.dp,
                                shape = CircleShape,
                                photo = photoImage,
                                testTag = "call_log_holographic_face",
                            )
                            Spacer(Modifier.width(10.dp))
                            TronCallName(resolved.shownName, pulse, animate, Modifier.weight(1f))
                        }
                    } else {
                        // Without a face, the name is drawn alone and gets an extra description
                        // built from the shown name and the isStandIn flag.
                        TronCallName(
                            resolved.shownName,
                            pulse,
                            animate,
                            Modifier,
                            standInCallerDescription(resolved.shownName, resolved.isStandIn),
                        )
                    }
                    Spacer(Modifier.height(3.dp))
                    TronCallNumber(displayNumber, pulse, animate)
                }
                Spacer(Modifier.width(8.dp))
                } else {
                    Spacer(Modifier.weight(1f))
                }
                // The call button is drawn whether or not identity is shown. Its enabled state
                // comes only from actionEnabled, and onCall may be null.
                TronCallActionButton(callGlyph, onCall, actionEnabled)
            }
            Spacer(Modifier.height(6.dp))
            // Subtitle line; defaults to time + duration.
            Text(resolvedSubtitle, color = tronAmberBright, style = TronType.meta)
            if (showWaveform) {
                Spacer(Modifier.height(8.dp))
                TronCallWaveform(Modifier.fillMaxWidth().height(20.dp), tronAmberBright)
            }
            if (showRating) {
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The filled star and bright tint mark any positive rating. Zero or a negative
                    // rating gets the outline star.
                    TronIcon(
                        imageVector = if (rating > 0f) Icons.Default.Star else Icons.Default.StarOutline,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (rating > 0f) tronAmberBright else tronTextSecondary,
                    )
                    Spacer(Modifier.width(5.dp))
                    // Locale.US keeps a dot as the decimal separator. For example, rating 4.5 with
                    // 12 votes reads "4.5 (12)", and a rating of 0 reads "NOT RATED YET".
                    Text(
                        text = if (rating > 0f) String.format(Locale.US, "%.1f", rating) + " (" + ratingVotes + ")" else "NOT RATED YET",
                        color = if (rating > 0f) tronAmberBright else tronTextSecondary,
                        style = TronType.meta,
                    )
                    // A count of 1 or less shows nothing, so "(3)" appears only for repeated
                    // calls.
                    if (callCount > 1) {
                        Spacer(Modifier.width(6.dp))
                        Text("(" + callCount + ")", color = tronTextSecondary, style = TronType.meta)
                    }
                    if (starred) {
                        Spacer(Modifier.width(6.dp))
                        Text("STARRED", color = tronAmberBright, style = TronType.hudCaption)
                    }
                }
            }
            // Any non-null label shows the badge, including an empty string.
            if (simLabel != null) {
                Spacer(Modifier.height(6.dp))
                // End arrangement: the SIM badge pins to the right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) { TronCallSimBadge(simLabel) }
            }
            // The rate button needs both the flag and a handler. Its 48 dp minimum height gives it
            // a full touch target, and because it sits inside the card's clickable area, a tap
            // here goes to onRate.
            if (showRateCaller && onRate != null) {
                Spacer(Modifier.height(4.dp))
                Box(
                    Modifier
                        .defaultMinSize(minHeight = 48.dp)
                        .clickable(onClick = onRate),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TronIcon(
                            imageVector = if (rating > 0f) Icons.Default.Star else Icons.Default.StarOutline,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = tronAmberBright,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("RATE CALLER", color = tronAmberBright, style = TronType.hudLabel)
                    }
                }
            }
            // The pill row appears only if at least one of the three handlers is set. With at most
            // three items per row, all pills share one line when the width allows and wrap
            // otherwise.
            if (showQuickActions && (onWhatsApp != null || onBusiness != null || onCopyPhone != null)) {
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    maxItemsInEachRow = 3,
                ) {
                    if (onWhatsApp != null) {
                        TronNeonActionPill(
                            text = "WHATSAPP",
                            onClick = onWhatsApp,
                            tint = tronCyan,
                            filled = true,
                            icon = Icons.AutoMirrored.Filled.Message,
                        )
                    }
                    if (onBusiness != null) {
                        TronNeonActionPill(
                            text = "WA BUSINESS",
                            onClick = onBusiness,
                            tint = tronAmber,
                            icon = Icons.Default.BusinessCenter,
                        )
                    }
                    if (onCopyPhone != null) {
                        TronNeonActionPill(
                            text = "COPY PHONE",
                            onClick = onCopyPhone,
                            tint = tronRed,
                            icon = Icons.Default.ContentCopy,
                        )
                    }
                }
            }
            // Caller-supplied content goes after the quick actions and before the action matrix.
            if (extraContent != null) {
                Spacer(Modifier.height(8.dp))
                extraContent()
            }
            // The expand row is drawn whenever the matrix is enabled, even if onExpand is null.
            // Only the caller's expanded value opens or closes the fading body.
            if (showActionMatrix) {
                TronCallExpandRow(tronGoldBright, expanded, onExpand)
                AnimatedVisibility(
                    visible = expanded,
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        Text(
                            "ACTION MATRIX",
                            color = tronAmber,
                            style = TronType.hudCaption,
                            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                        )
                        // The inner plate uses a smaller radius and its own edge, bottom and top
                        // colours, so the matrix looks set into the outer card.
                        Box(
                            tronRadiantPlate(
                                Modifier.fillMaxWidth(),
                                edge = tronAmberBright,
                                bottom = tronGold,
                                top = tronSurfaceVariant,
                                radius = 12.dp,
                            ).padding(horizontal = 10.dp, vertical = 10.dp),
                        ) {
                            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                                // A null matrixContent still leaves the caption and an empty plate
                                // when expanded.
                                matrixContent?.invoke()
                            }
                        }
                    }
                }
            }
        }
    }
}
