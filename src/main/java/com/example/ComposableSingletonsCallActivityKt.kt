/*
 * Holds fixed pieces of call-screen UI as composable lambdas stored in vals of one object, so
 * every caller that references a block gets the same lambda instance on every recomposition. No
 * block takes parameters or holds state. Each reads only theme colours, string resources, the
 * values BlueLight and IndigoLight, and sizes passed through fluid, so its text and layout are
 * fixed in code. The receiver type decides where a block fits: plain blocks suit icon, placeholder
 * or label slots, RowScope blocks suit row-laid content such as Material button content, and the
 * LazyItemScope block serves as a lazy list item.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.CallMerge
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.components.TronIcon
import com.example.ui.theme.BlueLight
import com.example.ui.theme.fluid
import com.example.ui.theme.IndigoLight

// Shared composable content blocks used by the call screen.
internal object ComposableSingletonsCallActivityKt {
    /**
     * Padding sits on the Row itself, so it wraps the emoji, the 4dp gap and the label together
     * and adds 20dp of width and 7dp of height. Arrangement.Start keeps the children packed at the
     * leading edge if the row gets more width than it needs.
     */
    internal val whoCallerCloudBadge: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start, modifier = Modifier.padding(
                horizontal = 10.dp,
                vertical = 3.5.dp
            )
        ) {
            Text(text = "☁️", fontSize = 11.sp.fluid())
            Spacer(modifier = Modifier.width(4.dp))
            // The colour is a fixed ARGB value rather than a scheme colour, so it stays the same
            // when the theme switches between light and dark.
            Text(
                text = "WhoCaller Cloud", color = Color(0xFF0284C7),
                fontSize = 11.sp.fluid(), fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * onPrimary is the scheme colour for content drawn over primary, so this label reads correctly
     * only inside a primary-filled container.
     */
    internal val useThisNameLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Use this name",
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 12.sp.fluid(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This is the counterpart of the block above. onSurfaceVariant suits a surface-coloured or
     * outlined container, so the two choices look different while using the same size and weight.
     */
    internal val notThisOneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Not this one",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp.fluid(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This block has no visible text, so the resource-backed contentDescription is the only label
     * accessibility services can announce.
     */
    internal val backspaceIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.AutoMirrored.Filled.Backspace,
            contentDescription = stringResource(id = R.string.call_label_backspace),
            tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(20.dp)
        )
    }

    /**
     * The icon's description is null, so only the text is announced. No tint is passed, so the
     * icon takes TronIcon's default colour.
     */
    internal val hidePadCloseLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Close, contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Hide Pad",
            fontSize = 12.sp.fluid(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This block shows the same "Hide Pad" text as the one above but differs from it: the icon
     * carries a description and an explicit tint, the gap is 6dp, and the weight is SemiBold. Pick
     * between the two by look, not by text.
     */
    internal val hidePadArrowLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = stringResource(id = R.string.call_label_hide_keypad),
            tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(20.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Hide Pad",
            fontSize = 12.sp.fluid(),
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * This 18dp close icon has the same content as the block used for the later 18dp close. The
     * other close blocks differ only in size (13dp and 16dp).
     */
    internal val closeIcon18Dp: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(id = R.string.call_label_close),
            tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The dimmed onSurfaceVariant colour and the lack of a receiver make this fit a text field's
     * placeholder slot.
     */
    internal val dialNumberPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Enter number to call or dial...",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp.fluid()
        )
    }

    /**
     * The description comes from call_label_search while the image is a dialpad, so a screen
     * reader announces the resource text, not the icon name.
     */
    internal val dialpadSearchIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Dialpad,
            contentDescription = stringResource(id = R.string.call_label_search),
            tint = BlueLight, modifier = Modifier.size(18.dp)
        )
    }

    /**
     * At 16dp this is smaller than the 18dp leading icon above, which suits a trailing clear
     * action in the same field.
     */
    internal val clearFieldIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Clear,
            contentDescription = stringResource(id = R.string.call_label_clear),
            tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(16.dp)
        )
    }

    /**
     * fillMaxWidth comes before padding, so the 24dp inset is taken inside the full width. The
     * 24dp indicator plus 24dp on each side gives the item a height of 72dp.
     */
    internal val loadingListItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
        ) {
            // A 2dp stroke keeps the ring light at this small size.
            CircularProgressIndicator(
                color = BlueLight,
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp
            )
        }
    }

    /**
     * This block has the same content as the later BlueLight "Close" block.
     */
    internal val blueCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close", color = BlueLight)
    }

    /**
     * These compact action labels share one pattern: a 14dp icon, a 3dp gap and 10.5sp text.
     * maxLines = 1 stops wrapping in tight rows, and because Text clips overflow by default, a
     * long label is cut off instead of pushing the button taller.
     */
    internal val holdAndAnswerLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Call, contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = "Hold & Answer",
            fontSize = 10.5f.sp.fluid(), fontWeight = FontWeight.Bold, maxLines = 1
        )
    }

    /**
     * The icon has no description, so "Merge" is announced from the text alone. This differs from
     * the larger Merge block further down, whose icon also carries a description.
     */
    internal val compactMergeLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.AutoMirrored.Filled.CallMerge, contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = "Merge",
            fontSize = 10.5f.sp.fluid(), fontWeight = FontWeight.Bold, maxLines = 1
        )
    }

    /**
     * This follows the same compact pattern as the two blocks above, so a row of the three keeps
     * one height.
     */
    internal val compactDeclineLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.CallEnd, contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = "Decline",
            fontSize = 10.5f.sp.fluid(), fontWeight = FontWeight.Bold, maxLines = 1
        )
    }

    /**
     * Unlike the compact labels, this uses a 16dp icon, a 4dp gap and 12sp text with no maxLines,
     * so the text may wrap if space runs short.
     */
    internal val swapCallsLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.PhoneInTalk,
            contentDescription = stringResource(id = R.string.call_label_swap),
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Swap",
            fontSize = 12.sp.fluid(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This has the same layout as Swap above, so the two sit evenly side by side. Here the icon is
     * described by call_label_merge.
     */
    internal val mergeCallsLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.AutoMirrored.Filled.CallMerge,
            contentDescription = stringResource(id = R.string.call_label_merge),
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Merge",
            fontSize = 12.sp.fluid(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The padding adds 16dp of width and 6dp of height around the icon, gap and text, which are
     * packed to the start.
     */
    internal val venomLiveScreeningBadge: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start, modifier = Modifier.padding(
                horizontal = 8.dp,
                vertical = 3.dp
            )
        ) {
            // The tint is a fixed colour, independent of the theme.
            TronIcon(
                imageVector = Icons.Default.Bolt, contentDescription = null,
                modifier = Modifier.size(12.dp), tint = Color(0xFF38BDF8)
            )
            Spacer(modifier = Modifier.width(4.dp))
            // FontWeight.Black is the heaviest standard weight (900), paired here with the
            // smallest text size in this row.
            Text(
                text = "⚡ VENOM AI LIVE SCREENING",
                color = Color(0xFFE0E7FF),
                fontSize = 10.sp.fluid(),
                fontWeight = FontWeight.Black
            )
        }
    }

    /**
     * Padding is set on the Text's modifier, so its own bounds grow by 12dp in width and 4dp in
     * height. A background a caller draws behind it therefore extends past the glyphs.
     */
    internal val liveAudioBadge: @Composable () -> Unit = {
        Text(
            text = "LIVE AUDIO",
            modifier = Modifier.padding(
                horizontal = 6.dp,
                vertical = 2.dp
            ),
            color = Color(0xFF34D399),
            fontSize = 9.sp.fluid(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * These two labels use 11.5sp and set no maxLines, so unlike the 10.5sp compact labels they
     * can wrap onto a second line.
     */
    internal val takeOverCallLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Call, contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Take Over Call",
            fontSize = 11.5f.sp.fluid(), fontWeight = FontWeight.Bold
        )
    }

    /**
     * This matches the block above in icon size, gap and text size, so paired buttons line up.
     */
    internal val declineAndBlockLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.CallEnd, contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Decline & Block",
            fontSize = 11.5f.sp.fluid(), fontWeight = FontWeight.Bold
        )
    }

    /**
     * Arrangement.Center keeps the icon and text together in the middle when the row gets more
     * width than it needs.
     */
    internal val suggestNamePrompt: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center, modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 6.dp
            )
        ) {
            // The icon and the text below share one fixed colour so they read as a single unit.
            TronIcon(
                imageVector = Icons.Default.CloudUpload, contentDescription = null,
                tint = Color(0xFF1D4ED8), modifier = Modifier.size(15.dp)
            )
            Spacer(modifier = Modifier.width(6.dp))
            // This long prompt has no maxLines, so on narrow widths it wraps within the row
            // instead of being clipped.
            Text(
                text = "Who is calling? Tap to Suggest Name & contribute",
                color = Color(0xFF1D4ED8),
                fontSize = 12.sp.fluid(),
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * At 13dp this is the smallest of the close icons here.
     */
    internal val closeIcon13Dp: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(id = R.string.call_label_close),
            tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(13.dp)
        )
    }

    /**
     * This keeps the compact labels' single-line rule but uses 11.5sp.
     */
    internal val closePadLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close Pad",
            fontSize = 11.5f.sp.fluid(), fontWeight = FontWeight.Bold, maxLines = 1
        )
    }

    /**
     * No fontSize is given, so the size comes from the surrounding text style instead of fluid.
     */
    internal val phoneNumberPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Enter phone number...",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Only the colour is set; size and weight come from the surrounding text style.
     */
    internal val dimCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * With no colour given, the text falls back to the ambient content colour, so inside a button
     * it takes that button's content colour.
     */
    internal val callButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Call", fontWeight = FontWeight.Bold)
    }

    /**
     * This block has the same content as the earlier BlueLight "Close" block.
     */
    internal val blueCloseLabelRepeat: @Composable RowScope.() -> Unit = {
        Text(text = "Close", color = BlueLight)
    }

    /**
     * fillMaxSize makes the row take all the space its parent allows and centres the 18dp icon,
     * the 8dp gap and the text inside it. The parent's size therefore decides this block's size.
     */
    internal val mergeConferenceRow: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxSize()
        ) {
            TronIcon(
                imageVector = Icons.AutoMirrored.Filled.CallMerge, contentDescription = null,
                tint = BlueLight, modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Merge Calls (Conference)",
                color = BlueLight,
                fontSize = 13.sp.fluid(),
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    /**
     * This close icon is 16dp.
     */
    internal val closeIcon16Dp: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(id = R.string.call_label_close),
            tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(16.dp)
        )
    }

    /**
     * The icon tint and the text are both fixed white, so this block stays legible only on a dark
     * or saturated fill.
     */
    internal val yesCorrectLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Check, contentDescription = null,
            tint = Color.White, modifier = Modifier.size(15.dp)
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "Yes, Correct",
            color = Color.White,
            fontSize = 12.sp.fluid(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The icon and the text both use IndigoLight, so this block reads as a secondary action next
     * to the white-on-fill one above.
     */
    internal val suggestNameLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Edit, contentDescription = null,
            tint = IndigoLight, modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "Suggest Name",
            color = IndigoLight,
            fontSize = 12.sp.fluid(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This uses the same white-on-fill treatment as "Yes, Correct" but with a 15dp icon and a 6dp
     * gap.
     */
    internal val suggestNameToCloudLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.CloudUpload, contentDescription = null,
            tint = Color.White, modifier = Modifier.size(15.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Suggest Name to Cloud",
            color = Color.White,
            fontSize = 12.sp.fluid(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The 16dp icon, 8dp gap and 13sp text make this larger than the other action labels.
     */
    internal val callBackLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Phone, contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Call Back",
            fontSize = 13.sp.fluid(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * At 13.5sp this is the largest text among the button labels.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Check, contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Done",
            fontSize = 13.5f.sp.fluid(),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * This block has the same content as the earlier 18dp close icon.
     */
    internal val closeIcon18DpRepeat: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(id = R.string.call_label_close),
            tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The placeholder matches the first field's placeholder style, with onSurfaceVariant at
     * 13.sp.fluid().
     */
    internal val callerNotePlaceholder: @Composable () -> Unit = {
        Text(
            text = "Add comment or note about this caller...",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp.fluid()
        )
    }

    /**
     * This differs from the other Cancel block only by SemiBold weight.
     */
    internal val dimSemiBoldCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The star icon and the text are both white, so this block also expects a coloured button fill
     * behind it.
     */
    internal val submitLabel: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Star, contentDescription = null,
            tint = Color.White, modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Submit", color = Color.White, fontWeight = FontWeight.Bold)
    }
}
