/*
 * The contact action page that MessagesScreen.kt once laid out for an SMS sender (moved here from
 * MessagesScreen.kt unchanged): PremiumConversationActionPage derives theme colors and flag state
 * from a CallerEntity to choose which action rows appear. Nothing calls it.
 */
package com.example.ui.screens


import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.GppGood
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallerEntity
import com.example.data.model.SmsEntity
import com.example.data.model.TrustLevel
import com.example.data.repository.MessageThreadMatcher
import com.example.ui.CloudBackupInfo
import com.example.ui.components.rememberTronRadianceState
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.PhoneNumberNormalizer
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.runtime.MutableState
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableIntStateOf
import com.example.ui.theme.TronSurface
import com.example.util.SafeLog
import com.example.util.SimManagerHelper
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.example.R
import com.example.ui.components.TronConsoleMenuContent
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.TronRadianceAnchor
import com.example.ui.components.TronRadianceState
import com.example.ui.components.tronRadiantBloomStack
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.BusinessTeal
import com.example.ui.theme.GreenContainerLight
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.WhatsAppGreen
import com.example.util.CallerAvatarHelper
import com.example.util.ProfilePhotoHelper
import com.example.util.WhatsAppCloudApiService
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ContentCopy
import com.example.ui.components.TronCutShape
import com.example.util.MessageChatRules
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.graphics.Shape
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.window.Dialog
import com.example.ui.components.TronDeckRadarRing
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.ui.theme.TronSurfaceVariant


/**
 * Builds a contact action page in a themed card. isFlagged, or a caller marked not working,
 * switches the page between a flagged set of rows (trust and WhatsApp call routes) and a normal
 * set (block, messages, audio call). Every action goes through the given callbacks, except the
 * per-app buttons, which launch a composer themselves.
 */
@Composable
private fun PremiumConversationActionPage(
    displayName: String,
    phone: String,
    caller: CallerEntity?,
    isFlagged: Boolean,
    onToggleTrusted: () -> Unit,
    onBlock: () -> Unit,
    onCall: () -> Unit,
    onWhatsAppCall: () -> Unit,
    onWhatsAppBusinessCall: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isTron = WhoCallerThemeStyle.isTron()
    val isGold = WhoCallerThemeStyle.isGold()
    val isDark = WhoCallerThemeStyle.isDark()
    val isCyberpunk = WhoCallerThemeStyle.isCyberpunk()

    // Theme checks run in a fixed precedence of Tron, Gold, Dark, Cyberpunk, then the light
    // default; the card color below uses the same order.
    val backgroundColor = when {
        isTron -> Color(0xFF020202)
        isGold -> Color(0xFF110E0A)
        isDark -> Color(0xFF080808)
        isCyberpunk -> Color(0xFF070311)
        else -> Color(0xFFF4F6FB)
    }

    val cardColor = when {
        isTron -> Color(0xFF051517)
        isGold -> Color(0xFF1F1811)
        isDark -> Color(0xFF111111)
        isCyberpunk -> Color(0xFF120825)
        else -> Color.White
    }

    // A caller with trust level NONE gets CoolWhite, any other caller gets its trust level's
    // color, and a null caller falls back to EmeraldGreen.
    val primaryColor = if (caller?.trustLevel == TrustLevel.NONE) CoolWhite else (caller?.trustLevel?.color ?: EmeraldGreen)
    val textColor = if (isTron) Color(0xFFE8FDFF) else if (isGold || isDark || isCyberpunk) CoolWhite else Color(0xFF172033)
    val subGreyColor = if (isTron) Color(0xFF8FB8BE) else if (isGold || isDark || isCyberpunk) CoolGrey else Color(0xFF6F7B96)
    // This single flag drives the button tint, the call button fill and which AnimatedVisibility
    // groups are shown further down.
    val isFlaggedKills = isFlagged || caller?.isNotWorking == true
    // Flagged pages use the amber tint, except in Tron, which keeps the trust color.
    val actionTint = if (isFlaggedKills && !isTron) KillsAmber else primaryColor
    val dividerColor = if (isTron) TronCyan.copy(alpha = 0.18f) else if (isGold || isDark || isCyberpunk) Color.White.copy(alpha = 0.08f) else Color(0xFFEAF0FB)
    // Tron uses a shared constant gradient; other themes build a two-stop vertical gradient from
    // the glass color helpers.
    val headerGradient = if (isTron) TRON_SUBTLE_HEADER_GRADIENT else {
        Brush.verticalGradient(
            colors = listOf(
                ContactPageGlassTop(isGold, isDark, isCyberpunk),
                ContactPageGlassBottom(isGold, isDark, isCyberpunk),
            )
        )
    }

    // Blocked also covers spam callers, so it is broader than the flagged state. It is keyed on
    // the three inputs it reads, so it updates when any of them changes.
    val isBlocked = remember(caller?.isSpam(), isFlagged, caller?.isNotWorking) {
        caller?.isSpam() == true || isFlagged || caller?.isNotWorking == true
    }
    val isSpoofed = remember(caller?.isFakeIdBlocked) {
        caller?.isFakeIdBlocked == true
    }
    // The timestamp is read as epoch milliseconds, as java.util.Date expects, and formatted in the
    // default locale. Null, zero or negative values show "Never". The text is keyed only on the
    // timestamp, so a locale change does not reformat it until the timestamp changes.
    val lastScamFlagTime = remember(caller?.lastScamReportTimestamp) {
        caller?.lastScamReportTimestamp?.takeIf { it > 0L }
            ?.let {
                java.text.SimpleDateFormat("MMM dd, yyyy HH:mm", java.util.Locale.getDefault())
                    .format(java.util.Date(it))
            }
            ?: "Never"
    }

    // Always enabled. Being composed after the screen's own handler, it takes precedence while
    // this page is shown, so back calls onBack instead of unwinding MessagesScreen's state.
    BackHandler(onBack = onBack)

    // Background and border are applied after the padding, so the rounded card sits inset from the
    // screen edges. The border uses the action tint, so a flagged caller also changes the card
    // outline.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = backgroundColor
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp, vertical = 16.dp)
                .background(cardColor, RoundedCornerShape(24.dp))
                .border(1.dp, actionTint.copy(alpha = 0.22f), RoundedCornerShape(24.dp)),
            contentPadding = PaddingValues(0.dp)
        ) {
            item {
                // Whether invisibility mode is active is decided from the caller's
                // invisibilityModeUntil value; a null caller passes null.
                val invisibleModeActive = SafetyModeManager.isSafetyInvisibilityModeActive(
                    caller?.invisibilityModeUntil
                )
                // The header merges blocked and spoofed into a single flag, so it shows the same
                // blocked state for either cause.
                ContactHeroHeader(
                    displayName = displayName,
                    phone = phone,
                    caller = caller,
                    isBlocked = isBlocked || isSpoofed,
                    invisibilityModeActive = invisibleModeActive,
                    onBack = onBack,
                    headerIcon = Icons.AutoMirrored.Filled.Comment,
                    headerIconDescription = "Message sender",
                )
                // Only Tron draws a one-pixel gradient line under the header, fading to
                // transparent at both ends.
                if (isTron) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(
                                        Color.Transparent,
                                        CyberPrimary.copy(alpha = 0.78f),
                                        CyberPrimary.copy(alpha = 0.86f),
                                        Color.Transparent,
                                    ),
                                ),
                                shape = RoundedCornerShape(999.dp),
                            ),
                    )
                }
            }

            // The three fixed buttons and one button per direct messaging app all use weight 1f,
            // so they share the row width equally. Example: with two direct apps, five buttons
            // each get a fifth of the width minus the 8dp gaps.
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Button(
                        onClick = onToggleTrusted,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (caller?.trustLevel == com.example.data.model.TrustLevel.TRUSTED) {
                                // The trust button is highlighted only for TRUSTED callers; every
                                // other state uses the translucent action tint.
                                TrustEmerald.copy(alpha = 0.28f)
                            } else {
                                actionTint.copy(alpha = 0.22f)
                            }
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(
                            text = "\u2713",
                            style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                            maxLines = 1,
                            textAlign = TextAlign.Center
                        )
                    }
                    Button(
                        onClick = onCall,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isFlaggedKills) {
                                // On a flagged page the call button is filled with the solid
                                // primary color instead of the translucent tint.
                                primaryColor
                            } else {
                                actionTint.copy(alpha = 0.22f)
                            }
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(
                            text = "\u260E",
                            style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                            maxLines = 1,
                            textAlign = TextAlign.Center
                        )
                    }
                    Button(
                        onClick = onBlock,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (caller?.trustLevel == com.example.data.model.TrustLevel.BLOCKED) {
                                // The block button turns crimson only when the caller's trust
                                // level is BLOCKED.
                                ErrorCrimson.copy(alpha = 0.28f)
                            } else {
                                actionTint.copy(alpha = 0.22f)
                            }
                        ),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(
                            text = "\u2715",
                            style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                            maxLines = 1,
                            textAlign = TextAlign.Center
                        )
                    }

                    val context = androidx.compose.ui.platform.LocalContext.current
                    // The installed-app summary is computed once per phone, so apps installed or
                    // removed while the page is open show up only after the phone changes.
                    val appsSummary = remember(phone) {
                        com.example.ui.util.InstalledMessagingApps.summarize(context, phone)
                    }
                    // Each direct app gets its own button, tinted from the app's ARGB int, with
                    // white content.
                    appsSummary.directApps.forEach { app ->
                        val accent = Color(app.tintArgb)
                        Button(
                            onClick = {
                                app.launchComposer(context, phone)
                                    .onFailure {
                                        // launchComposer returns a Result. On failure a short
                                        // toast shows the exception message, or a fallback naming
                                        // the app when the message is null; success shows nothing.
                                        Toast.makeText(
                                            context,
                                            it.message ?: "Unable to open ${app.label}",
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                    }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = accent,
                                contentColor = Color.White,
                            ),
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            Text(
                                text = app.shortLabel,
                                style = MaterialTheme.typography.labelLarge,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            item {
                HorizontalDivider(color = dividerColor, thickness = 1.dp)
            }

            item {
                ContactIdentityCard(
                    displayName = displayName,
                    caller = caller,
                    textColor = textColor,
                    subGreyColor = subGreyColor,
                    cardColor = cardColor,
                    isGold = isGold,
                )
            }

            item { HorizontalDivider(color = dividerColor, thickness = 1.dp) }

            // This WhatsApp row is always shown and uses the same callback as the flagged "Call
            // via WhatsApp" row further down.
            item {
                ListRow(
                    leading = {
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .background(Color(0xFF25D366).copy(alpha = 0.14f), RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Default.Call,
                                null,
                                tint = Color(0xFF25D366),
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    },
                    title = "WhatsApp",
                    subtitle = "Use WhatsApp for this chat",
                    onClick = onWhatsAppCall,
                    textColor = textColor,
                    subGreyColor = subGreyColor,
                    modifier = Modifier.testTag(MESSAGES_WHATSAPP_PILL_TAG)
                )
            }

            item { HorizontalDivider(color = dividerColor, thickness = 1.dp) }

            // The Business row is also always shown, and it shares onWhatsAppBusinessCall with its
            // flagged counterpart.
            item {
                ListRow(
                    leading = {
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .background(Color(0xFF25D366).copy(alpha = 0.14f), RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "BIZ",
                                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold),
                                color = Color(0xFF11B567)
                            )
                        }
                    },
                    title = "WhatsApp Business",
                    subtitle = "Use WhatsApp Business for this chat",
                    onClick = onWhatsAppBusinessCall,
                    textColor = textColor,
                    subGreyColor = subGreyColor,
                    modifier = Modifier.testTag(MESSAGES_WHATSAPP_BUSINESS_PILL_TAG)
                )
            }

            item { HorizontalDivider(color = dividerColor, thickness = 1.dp) }

            // "Trust Safe" appears only on flagged pages and calls the same onToggleTrusted as the
            // check button; each flag-dependent group enters over 360ms and exits over 220ms.
            item {
                AnimatedVisibility(
                    visible = isFlaggedKills,
                    enter = fadeIn(tween(360)) + expandVertically(tween(360)),
                    exit = fadeOut(tween(220)) + shrinkVertically(tween(220))
                ) {
                    ListRow(
                        leading = {
                            Box(
                                modifier = Modifier
                                    .size(42.dp)
                                    .background(EmeraldGreen.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Default.GppGood,
                                    null,
                                    tint = EmeraldGreen,
                                    modifier = Modifier.size(22.dp)
                                )
                            }
                        },
                        title = "Trust Safe",
                        subtitle = "Remove scam or not-working tag. Calls will ring again.",
                        onClick = onToggleTrusted,
                        textColor = textColor,
                        subGreyColor = subGreyColor
                    )
                }
            }

            // Flagged pages replace the normal call rows with the two WhatsApp call routes, each
            // framed by dividers inside the animated column.
            item {
                AnimatedVisibility(
                    visible = isFlaggedKills,
                    enter = fadeIn(tween(360)) + expandVertically(tween(360)),
                    exit = fadeOut(tween(220)) + shrinkVertically(tween(220))
                ) {
                    Column {
                        HorizontalDivider(color = dividerColor, thickness = 1.dp)
                        ListRow(
                            leading = {
                                Box(
                                    modifier = Modifier
                                        .size(42.dp)
                                        .background(KillsAmber.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Default.Phone,
                                        null,
                                        tint = KillsAmber,
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            },
                            title = "Call via WhatsApp",
                            subtitle = "Try WhatsApp Audio call (Kills)",
                            onClick = onWhatsAppCall,
                            textColor = textColor,
                            subGreyColor = subGreyColor
                        )
                        HorizontalDivider(color = dividerColor, thickness = 1.dp)
                        ListRow(
                            leading = {
                                Box(
                                    modifier = Modifier
                                        .size(42.dp)
                                        .background(Color(0xFF00D1FF).copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Default.WhatsApp,
                                        null,
                                        tint = Color(0xFF00D1FF),
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            },
                            title = "Call via WhatsApp Business",
                            subtitle = "Try WhatsApp Business Audio call (Kills)",
                            onClick = onWhatsAppBusinessCall,
                            textColor = textColor,
                            subGreyColor = subGreyColor
                        )
                        HorizontalDivider(color = dividerColor, thickness = 1.dp)
                    }
                }
            }

            // Shown only when the page is not flagged, so a flagged caller offers Trust Safe here
            // instead of Block.
            item {
                AnimatedVisibility(
                    visible = !isFlaggedKills,
                    enter = fadeIn(tween(360)) + expandVertically(tween(360)),
                    exit = fadeOut(tween(220)) + shrinkVertically(tween(220))
                ) {
                    ListRow(
                        leading = {
                            Box(
                                modifier = Modifier
                                    .size(42.dp)
                                    .background(ErrorCrimson.copy(alpha = 0.14f), RoundedCornerShape(12.dp)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    Icons.Default.GppBad,
                                    null,
                                    tint = ErrorCrimson,
                                    modifier = Modifier.size(22.dp)
                                )
                            }
                        },
                        title = "Block",
                        subtitle = "Block spoof caller, number & message guardian",
                        onClick = onBlock,
                        textColor = textColor,
                        subGreyColor = subGreyColor
                    )
                }
            }

            // This divider sits outside any AnimatedVisibility, so it stays visible in both
            // flagged and normal states.
            item { HorizontalDivider(color = dividerColor, thickness = 1.dp) }

            // The Messages row opens a text composer for the number, and the Audio Call row calls
            // onCall.
            item {
                AnimatedVisibility(
                    visible = !isFlaggedKills,
                    enter = fadeIn(tween(360)) + expandVertically(tween(360)),
                    exit = fadeOut(tween(220)) + shrinkVertically(tween(220))
                ) {
                    Column {
                        val context = LocalContext.current
                        ListRow(
                            leading = {
                                Box(
                                    modifier = Modifier
                                        .size(42.dp)
                                        .background(
                                            if (isTron) {
                                                Color(0xFF00E5FF).copy(alpha = 0.14f)
                                            } else {
                                                // Outside Tron, the dark theme uses a near-black
                                                // tile while the other themes use a lighter
                                                // tint at the same alpha; the icon uses the lighter tint.
                                                if (isDark) Color(0xFF111111).copy(alpha = 0.12f) else Color(0xFF818CF8).copy(alpha = 0.12f)
                                            },
                                            RoundedCornerShape(12.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.AutoMirrored.Filled.Comment,
                                        null,
                                        tint = if (isTron) Color(0xFF00E5FF) else Color(0xFF818CF8),
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            },
                            title = "Messages",
                            subtitle = "Send SMS or RCS text messages",
                            onClick = {
                                context.startActivity(
                                    android.content.Intent(
                                        android.content.Intent.ACTION_SENDTO,
                                        android.net.Uri.fromParts("smsto", phone, null)
                                    )
                                )
                            },
                            textColor = textColor,
                            subGreyColor = subGreyColor
                        )
                        HorizontalDivider(color = dividerColor, thickness = 1.dp)
                        ListRow(
                            leading = {
                                Box(
                                    modifier = Modifier
                                        .size(42.dp)
                                        .background(
                                            if (isTron) {
                                                Color(0xFF00E5FF).copy(alpha = 0.14f)
                                            } else {
                                                if (isDark) Color(0xFF111111).copy(alpha = 0.12f) else Color(0xFF818CF8).copy(alpha = 0.12f)
                                            },
                                            RoundedCornerShape(12.dp)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Default.Phone,
                                        null,
                                        tint = if (isTron) Color(0xFF00E5FF) else Color(0xFF818CF8),
                                        modifier = Modifier.size(22.dp)
                                    )
                                }
                            },
                            title = "Audio Call",
                            subtitle = "Make a direct audio call",
                            onClick = onCall,
                            textColor = textColor,
                            subGreyColor = subGreyColor
                        )
                    }
                }
            }

            // Shown when the caller is blocked, spoofed or both, with default fades. The inner
            // checks pick which of the two rows appear.
            item {
                AnimatedVisibility(
                    visible = isBlocked || isSpoofed,
                    enter = fadeIn(),
                    exit = fadeOut()
                ) {
                    Column {
                        HorizontalDivider(color = dividerColor, thickness = 1.dp)
                        if (isBlocked) {
                            // The blocked row's subtitle shows lastScamFlagTime, which reads
                            // "Never" when no scam report timestamp is set.
                            ListRow(
                                leading = {
                                    Text(
                                        text = "\u2298",
                                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                                        maxLines = 1,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier
                                            .size(42.dp)
                                            .background(ErrorCrimson.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                                            .wrapContentSize(Alignment.Center),
                                        fontWeight = FontWeight.SemiBold,
                                        color = ErrorCrimson
                                    )
                                },
                                title = "Blocked caller, number & sender",
                                subtitle = "Crimson block enabled. Last flagged: $lastScamFlagTime",
                                onClick = onBlock,
                                textColor = textColor,
                                subGreyColor = subGreyColor
                            )
                        }
                        if (isSpoofed) {
                            // The divider is drawn only when both rows are present, so a
                            // spoof-only page has no extra line above the spoof row.
                            if (isBlocked) HorizontalDivider(color = dividerColor, thickness = 1.dp)
                            // The spoof row only informs: its click handler is empty.
                            ListRow(
                                leading = {
                                    Text(
                                        text = "\u2297",
                                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                                        maxLines = 1,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier
                                            .size(42.dp)
                                            .background(ErrorCrimson.copy(alpha = 0.14f), RoundedCornerShape(12.dp))
                                            .wrapContentSize(Alignment.Center),
                                        color = ErrorCrimson
                                    )
                                },
                                title = "Spoof",
                                subtitle = "Duplicate number detected.",
                                onClick = {},
                                textColor = textColor,
                                subGreyColor = subGreyColor
                            )
                        }
                    }
                }
            }
        }
    }
}
