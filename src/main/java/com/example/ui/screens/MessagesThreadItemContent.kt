/*
 * Renders one row of the grouped SMS thread list as a clickable card. It takes the thread at the
 * given index and resolves a display name through a chain of fallbacks. From that name and the
 * latest message it derives initials, a themed avatar style, a clock time and any OTP, then hands
 * them to MessagesThreadCardContent for the inner layout. A tap writes the latest message's
 * address into the shared selectedConversationPhone state, and a long press calls openThread.
 * tronMode switches shape, background, border and the radiant plate together.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronRadiance
import com.example.ui.components.TronRadianceState
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurface
import com.example.util.CallerAvatarHelper
import com.example.util.PhoneNumberNormalizer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextSecondary
import com.example.util.SafeLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.MessagesThreadItemContent(
    items: List<GroupedMessageThread>,
    index: Int,
    isCyber: Boolean,
    isGold: Boolean,
    isDark: Boolean,
    tronMode: Boolean,
    radiance: TronRadianceState,
    context: Context,
    selectedConversationPhone: MutableState<String?>
) {
    // index must lie within items; an out-of-range value makes this lookup throw.
    val thread = items[index]
    val latestMessage = thread.latestMessage
    val caller = thread.caller

    // Prefer a real contact name, then the SMS sender name, then the formatted number.
    val customName = caller?.name
        ?.takeUnless {
            // The contact name is dropped when it is blank, is a placeholder label (compared
            // ignoring case), or is the message address itself per isSameNumber, so a contact
            // saved under its own number falls through to senderName.
            it.isBlank() ||
                it.equals("Unknown", ignoreCase = true) ||
                it.equals("Unknown Caller", ignoreCase = true) ||
                it.equals("Unknown Number", ignoreCase = true) ||
                it.equals("Private Number", ignoreCase = true) ||
                PhoneNumberNormalizer.isSameNumber(it, latestMessage.address)
        }
        ?: latestMessage.senderName
            ?.takeUnless {
                // Same placeholder filter without the number check. If both names fail, the
                // formatted address is used, and a blank result ends at "Unknown Caller", so
                // customName is never blank.
                it.isBlank() ||
                    it.equals("Unknown", ignoreCase = true) ||
                    it.equals("Unknown Caller", ignoreCase = true) ||
                    it.equals("Unknown Number", ignoreCase = true) ||
                    it.equals("Private Number", ignoreCase = true)
            }
        ?: PhoneNumberNormalizer.formatDisplay(latestMessage.address).takeUnless { it.isBlank() }
        ?: "Unknown Caller"
    val initials = CallerAvatarHelper.getInitials(customName)
    // The avatar style is recomputed only when the name or one of the theme flags changes.
    val avatarStyle = remember(customName, isCyber, isGold, isDark) {
        CallerAvatarHelper.getThemedAvatarStyle(customName, isCyber, isGold, isDark)
    }
    // A new formatter is built on every recomposition. "hh:mm a" gives 12-hour time in the default
    // zone, so 14:05 shows as "02:05 PM" in an English locale.
    val sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
    val absoluteTime = sdf.format(Date(latestMessage.timestamp))
    // Keyed on the body, so OTP extraction reruns only when the latest message text changes.
    val cardOtp = remember(latestMessage.body) { SmsClassifier.extractOtp(latestMessage.body) }

    // Outside tronMode the plate collapses to an empty Modifier, leaving only fillMaxWidth.
    val tronThreadModifier = Modifier
        .fillMaxWidth()
        .then(
            if (tronMode) Modifier.tronRadiantPlate(
                breath = radiance.breath,
                scan = radiance.scan,
                inset = 12.dp,
                fill = TronSurface.copy(alpha = 0.88f),
                accent = TronGold,
                edge = TronGoldBright,
                rail = TronRed,
                showRail = false,
                showBand = false,
                goldWash = false,
                energies = TronRadiance.console,
            ) else Modifier,
        )

    // In tronMode the container is transparent and the border null, so the radiant plate shows
    // through. Otherwise a thread with unreadCount above zero gets a primary-tinted container and
    // border at 25% alpha.
    Card(
        modifier = tronThreadModifier.combinedClickable(
            onLongClick = { openThread(context, thread) },
            onClick = { selectedConversationPhone.value = latestMessage.address }
        ).testTag("sms_thread_item"),
        shape = if (tronMode) TronCutShape(12.dp) else AppShape.thumbnail,
        colors = CardDefaults.cardColors(
            containerColor = if (tronMode) Color.Transparent
            else if (thread.unreadCount > 0) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.25f)
            else MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = if (tronMode) null
        else BorderStroke(
            1.dp,
            if (thread.unreadCount > 0) MaterialTheme.colorScheme.primary.copy(alpha = 0.25f) else MaterialTheme.colorScheme.outline.copy(alpha = 0.08f)
        )
    ) {
        MessagesThreadCardContent(
            thread = thread,
            avatarStyle = avatarStyle,
            context = context,
            customName = customName,
            initials = initials,
            cardOtp = cardOtp,
            tronMode = tronMode,
            latestMessage = latestMessage,
            absoluteTime = absoluteTime,
        )
    }
}

/**
 * Inner layout of a thread card: the themed avatar with initials, the name above a one-line preview
 * of the latest body, and at the end the clock time, an OTP pill when the latest body holds one,
 * and the unread count.
 */
@Composable
private fun MessagesThreadCardContent(
    thread: GroupedMessageThread,
    avatarStyle: com.example.util.ThemedAvatarStyle,
    context: Context,
    customName: String,
    initials: String,
    cardOtp: String?,
    tronMode: Boolean,
    latestMessage: com.example.data.model.SmsEntity,
    absoluteTime: String,
) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(avatarStyle.backgroundColor)
                .border(1.dp, avatarStyle.borderColor, CircleShape),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            Text(initials, color = avatarStyle.contentColor, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                customName,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = if (thread.unreadCount > 0) FontWeight.Bold else FontWeight.SemiBold,
                color = if (tronMode) TronText else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                latestMessage.body,
                style = MaterialTheme.typography.bodySmall,
                color = if (tronMode) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(horizontalAlignment = androidx.compose.ui.Alignment.End) {
            Text(absoluteTime, fontSize = AppTokens.Type.labelSm, color = if (tronMode) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant)
            if (cardOtp != null) MessagesOtpPill(cardOtp)
            if (thread.unreadCount > 0) {
                Text(
                    thread.unreadCount.toString(),
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (tronMode) TronGold else MaterialTheme.colorScheme.primary)
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = if (tronMode) Color.Black else MaterialTheme.colorScheme.onPrimary,
                    fontSize = AppTokens.Type.labelSm,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Opens the thread's address in the phone's own messaging app; a phone without one does nothing. */
private fun openThread(context: Context, thread: GroupedMessageThread) {
    val intent = android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:" + thread.rawAddress))
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
        .onFailure { SafeLog.w("MessagesThreadItem", "No messaging app for the thread", it) }
}
