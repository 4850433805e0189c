/*
 * Holds the admin portal screen's fixed pieces of UI as composable blocks that read no outside
 * values, so each is built once and passed around by reference. Blocks on LazyItemScope are whole
 * list entries: section titles, empty-state boxes, notice cards and spacers. RowScope blocks are
 * icon-and-label contents laid out in a row, and ColumnScope blocks fill card bodies. One block
 * nests another, because the privacy card item passes a ColumnScope body as its content. Every
 * block is a plain composable lambda, and none keeps any state.
 */
package com.example.ui.screens

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid

/**
 * The name contains a dollar sign, so it must be quoted in backticks. Being an object, it is set
 * up once on first access, and every reader gets the same block instances on every recomposition.
 */
object ComposableSingletonsMasterAdminPortalScreenKt {
    /**
     * The block only emits a section title whose leading symbol is written as a UTF-16
     * surrogate-pair escape.
     */
    internal val receivablesSectionTitle: @Composable LazyItemScope.() -> Unit = {
        AdminSectionTitle(title = "\uD83D\uDCB3 Account Receivables & RazorpayX Invoicing")
    }

    internal val noInvoicesItem: @Composable LazyItemScope.() -> Unit = {
        // fillMaxWidth with Center puts the empty-state message in the middle of the list's width.
        // The 24dp padding on every side gives it room; the staff empty state below uses 20dp.
        Box(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The outline color is read from MaterialTheme when this composes, so the message
            // follows the current color scheme.
            Text(
                text = "No invoices yet. You can create one from your client list in WhoCaller Work.",
                color = MaterialTheme.colorScheme.outline,
                fontSize = fluid(12.sp),
            )
        }
    }

    /**
     * RowScope means the icon, spacer and label sit side by side in the caller's row.
     */
    internal val emailInvoiceButtonContent: @Composable RowScope.() -> Unit = {
        // A null contentDescription makes accessibility services skip the icon, so the "Email"
        // label alone names the action.
        TronIcon(
            imageVector = Icons.Default.Email,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.xs),
        )
        Spacer(modifier = Modifier.width(4.dp))
        // maxLines = 1 keeps the label on one line in a narrow row, and any extra text is clipped
        // by the default overflow.
        Text(text = "Email", fontSize = AppTokens.Type.labelSm, maxLines = 1)
    }

    internal val markPaidText: @Composable RowScope.() -> Unit = {
        // The white text color is fixed and does not follow the color scheme the way the outline
        // and onSurface colors elsewhere do.
        Text(
            text = "Mark Paid",
            color = Color.White,
            fontSize = AppTokens.Type.labelSm,
            maxLines = 1,
        )
    }

    internal val usageSectionTitle: @Composable LazyItemScope.() -> Unit = {
        // The 8dp spacer sits inside the same list item as the title, so the gap above this
        // section always moves with it.
        Spacer(modifier = Modifier.height(8.dp))
        AdminSectionTitle(title = "\u26a1 Your Current Usage & Pay-As-You-Go Metering")
    }

    internal val noStaffItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "No staff members paired yet. Add staff in Business CRM.",
                color = MaterialTheme.colorScheme.outline,
                fontSize = fluid(12.sp),
            )
        }
    }

    internal val growthSectionTitle: @Composable LazyItemScope.() -> Unit = {
        AdminSectionTitle(title = "Growth & Sharing")
    }

    internal val nothingCountedCard: @Composable LazyItemScope.() -> Unit = {
        // Both title and body are fixed strings; this item shows no counted value.
        HonestSectionCard(
            title = "Nothing is counted here yet",
            body = "WhoCaller does not keep a count of shares or downloads on this phone, so there is no honest number to put on this tab. The numbers that are counted - your invoices, your team and your spending - are on the Overview and Receivables tabs.",
        )
    }

    internal val costsSectionTitle: @Composable LazyItemScope.() -> Unit = {
        AdminSectionTitle(title = "What Each Part Costs You")
    }

    internal val livePricesCaption: @Composable LazyItemScope.() -> Unit = {
        // This subheading is a plain bold Text at fluid(13.5.sp) rather than an AdminSectionTitle,
        // so it does not share that title's styling.
        Text(
            text = "Live prices for your account",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = fluid(13.5.sp),
            fontWeight = FontWeight.Bold,
        )
    }

    internal val noPricesCard: @Composable LazyItemScope.() -> Unit = {
        // The message is constant; no price data reaches this block.
        HonestSectionCard(
            title = "No prices published yet",
            body = "Your account does not have any prices published on it yet, so there is nothing to show here.",
        )
    }

    internal val alarmsAssistantsSectionTitle: @Composable LazyItemScope.() -> Unit = {
        AdminSectionTitle(title = "Your Alarms & Smart Assistants")
    }

    internal val fromYourAccountCard: @Composable LazyItemScope.() -> Unit = {
        HonestSectionCard(
            title = "Straight from your account",
            body = "Each one below shows whether your account has it switched on, and what it costs while it is running.",
        )
    }

    internal val servicesSectionTitle: @Composable LazyItemScope.() -> Unit = {
        AdminSectionTitle(title = "Are Our Services Answering?")
    }

    internal val checkedFromPhoneCard: @Composable LazyItemScope.() -> Unit = {
        // The body promises a fresh check on opening the tab and on refresh, but this block only
        // shows the text.
        HonestSectionCard(
            title = "Checked from this phone",
            body = "Every service is asked directly from this device each time you open this tab or press the refresh button. What you see below is what came back.",
        )
    }

    internal val stillCheckingCard: @Composable LazyItemScope.() -> Unit = {
        // This is a separate item from the card above, so the caller can show either one on its
        // own.
        HonestSectionCard(
            title = "Still checking",
            body = "The services are being checked right now. Give it a moment, or press the refresh button at the top.",
        )
    }

    internal val accountGlanceSectionTitle: @Composable LazyItemScope.() -> Unit = {
        AdminSectionTitle(title = "Your account at a glance")
    }

    internal val refreshMirrorButtonContent: @Composable RowScope.() -> Unit = {
        // softWrap = false together with maxLines = 1 keeps the label on one unbroken line; if it
        // is too wide it is clipped instead of wrapped.
        Text(
            text = "Refresh the mirror now",
            fontSize = fluid(11.sp),
            softWrap = false,
            maxLines = 1,
        )
    }

    internal val privacyCardContent: @Composable ColumnScope.() -> Unit = {
        // The 14dp padding sets the inset between the card edge and the icon row, and
        // Arrangement.Start packs the icon and text to the left.
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The same color literal is used for this tint, the title text and the card's fill and
            // border, so changing the shade means editing all four places.
            TronIcon(
                imageVector = Icons.Default.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(AppTokens.Icon.lg),
                tint = Color(0xFF0284C7),
            )
            Spacer(modifier = Modifier.width(10.dp))
            // The inner Column stacks the bold title above the body text, beside the icon.
            Column(
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Your privacy and security",
                    color = Color(0xFF0284C7),
                    fontSize = AppTokens.Type.labelMd,
                    fontWeight = FontWeight.Bold,
                )
                // lineHeight is a fixed 14.sp and does not go through fluid, while the font size
                // does.
                Text(
                    text = "Calls are never recorded without your say-so, nothing about your body or your location is streamed, and everything that stays on your phone stays there.",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = fluid(10.5.sp),
                    lineHeight = 14.sp,
                )
            }
        }
    }

    internal val privacyCard: @Composable LazyItemScope.() -> Unit = {
        // The card reuses the icon color at two strengths: alpha 0.1f for the fill, about 26 of
        // 255, and alpha 0.3f for the 1dp border, about 77 of 255. The result is a faint tinted
        // panel with a clearer outline.
        AdminConsoleCard(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.innerPanel,
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF0284C7).copy(alpha = 0.1f),
            ),
            border = BorderStroke(
                width = 1.dp,
                color = Color(0xFF0284C7).copy(alpha = 0.3f),
            ),
            content = privacyCardContent,
        )
    }

    internal val syncNowButtonContent: @Composable RowScope.() -> Unit = {
        // Sync, restart and records icons are 16dp, while the wallet reload icon below is 14dp.
        TronIcon(
            imageVector = Icons.Default.Sync,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Sync now", fontSize = fluid(12.sp), maxLines = 1)
    }

    internal val restartTimingButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Restart timing", fontSize = fluid(12.sp), maxLines = 1)
    }

    /**
     * Same layout as the two blocks above, with a 14dp icon instead of 16dp.
     */
    internal val reloadWalletButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Reload your wallet", fontSize = fluid(12.sp), maxLines = 1)
    }

    /**
     * This face differs from its neighbors in having a 6dp gap and a bold label.
     */
    internal val checkRecordsButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.VerifiedUser,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Check my records",
            fontSize = fluid(12.sp),
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }

    internal val deviceConnectionCardContent: @Composable ColumnScope.() -> Unit = {
        // spacedBy(8.dp) puts 8dp between each pair of the four texts, so three gaps add 24dp of
        // height on top of the 14dp padding.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "\uD83D\uDD12 Your device and your connection",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = fluid(12.5.sp),
                fontWeight = FontWeight.Bold,
            )
            // Build.MANUFACTURER and Build.MODEL are static strings supplied by the OS, joined
            // with one space. For example, a maker "A" and model "B" give "• Device Model: A B".
            Text(
                text = "• Device Model: " + Build.MANUFACTURER + " " + Build.MODEL,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = fluid(11.sp),
            )
            Text(
                text = "• Device check: a real phone, not an emulator",
                color = Color(0xFF10B981),
                fontSize = fluid(11.sp),
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "• Your connection is encrypted all the way",
                color = Color(0xFF38BDF8),
                fontSize = fluid(11.sp),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    /**
     * This item draws nothing and only adds 16dp of vertical space to the list.
     */
    internal val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    /**
     * This block has no receiver scope, so it fits slots typed as a plain composable lambda,
     * unlike the scoped blocks around it.
     */
    internal val adminPasswordLabel: @Composable () -> Unit = {
        Text(text = "Administrator password")
    }

    internal val appsAiHubButtonContent: @Composable RowScope.() -> Unit = {
        // Like the other button faces, the icon has no description, so the text that follows
        // carries the meaning.
        TronIcon(
            imageVector = Icons.Default.Explore,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        // This label sets no maxLines, so unlike the other button labels it can wrap onto a second
        // line.
        Text(
            text = "Apps & AI Hub",
            fontSize = fluid(11.5.sp),
            fontWeight = FontWeight.Bold,
        )
    }

    internal val goBackText: @Composable RowScope.() -> Unit = {
        // No size, weight or color is set here, so the text takes the style of the surrounding
        // theme and container.
        Text(text = "Go back")
    }
}
