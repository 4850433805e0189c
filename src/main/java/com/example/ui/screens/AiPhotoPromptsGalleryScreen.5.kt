/*
 * Shows the full details of one AI photo prompt in a scrolling panel: a title header with a close
 * button, an optional cropped preview image, the positive prompt, an optional negative prompt, an
 * optional row of style tags and a block of action buttons. The `selected` flag switches text and
 * surface colors between the gold, red and variant theme colors and the colors the caller passes
 * in. Every action first plays a long-press haptic and ends by calling `onClose`, so the caller's
 * `onClose` decides how the panel is dismissed. The copy button also writes the prompt to the
 * system clipboard and posts a console notice before closing.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronRed
import com.example.ui.theme.tronSurfaceVariant
import com.example.ui.theme.tronTextBody

/**
 * Takes `feedback` and `context` as parameters because the click handlers below run outside
 * composition. `LocalContext.current` can only be read while composing, so the handlers cannot
 * fetch the context for themselves.
 */
@Composable
private fun AiPhotoPromptDetails(
    item: AiPhotoPromptItem,
    selected: Boolean,
    inactiveColor: Color,
    inactiveSurfaceColor: Color,
    onClose: () -> Unit,
    defaultTextColor: Color,
    metaColor: Color,
    feedback: HapticFeedback,
    context: Context
) {
    // `padding` comes before `verticalScroll`, so the 20dp inset stays fixed around the viewport
    // and the content scrolls inside it. A long prompt can push the buttons below the fold, but
    // they stay reachable by scrolling.
    Column(
        modifier = Modifier
            .padding(20.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // Header row with close btn
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // `weight(1f)` gives the title column all the width left after the 48dp close button.
            // Long titles therefore wrap instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                // Both branches use 17sp bold text, so selecting an item changes only the color
                // treatment, not the text size. `TronNeonText` also takes a fill-width modifier
                // and a 10dp corner.
                if (selected) {
                    TronNeonText(
                        text = item.title,
                        color1 = tronGold,
                        color2 = tronGoldBright,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontSize = fluid(17.sp),
                            fontWeight = FontWeight.Bold
                        ),
                        corner = 10.dp,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    Text(
                        text = item.title,
                        fontSize = fluid(17.sp),
                        fontWeight = FontWeight.Bold,
                        color = defaultTextColor
                    )
                }
                Spacer(modifier = Modifier.height(2.dp))
                // Joins three fields with bullet separators, for example category "Portrait",
                // model "M1" and ratio "3:4" give "Portrait • M1 • 3:4". An empty field still
                // leaves its separators, such as "Portrait •  • 3:4".
                Text(
                    text = "${item.category} • ${item.model} • ${item.aspectRatio}",
                    fontSize = fluid(11.5.sp),
                    fontWeight = FontWeight.SemiBold,
                    color = metaColor
                )
            }

            // The 48dp button keeps the touch target at the common minimum size, while the icon
            // inside is drawn at the smaller `AppTokens.Icon.sm`.
            IconButton(onClick = { onClose() }, modifier = Modifier.size(48.dp)) {
                TronIcon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close",
                    modifier = Modifier.size(AppTokens.Icon.sm),
                    tint = inactiveColor
                )
            }
        }

        // `isNotBlank` treats an empty or whitespace-only URL as missing. In that case both the
        // spacer and the image are skipped, so no empty 220dp box appears.
        if (item.imageUrl.isNotBlank()) {
            Spacer(modifier = Modifier.height(12.dp))
            // This context is read during composition for Coil's request builder. It is separate
            // from the `context` parameter, which is only used inside click handlers.
            val imageContext = LocalContext.current
            val imageRequest = ImageRequest.Builder(imageContext)
                .data(item.imageUrl)
                .crossfade(true)
                .build()
            // A fixed 220dp height with `ContentScale.Crop` fills the full width and trims the
            // overflow. The panel layout stays the same whatever the source image's aspect ratio
            // is.
            AsyncImage(
                model = imageRequest,
                contentDescription = item.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .clip(AppShape.cut(16.dp)),
                contentScale = ContentScale.Crop
            )
        }

        Spacer(modifier = Modifier.height(14.dp))
        // The section label turns gold only when the item is selected. Otherwise it uses the
        // caller's `inactiveColor`, like the negative label below.
        Text(
            text = "Positive Prompt",
            fontSize = fluid(11.5.sp),
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
            color = if (selected) tronGold else inactiveColor
        )
        // The bottom padding of 12dp separates this block from the negative-prompt section or the
        // tag row that follows.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 12.dp),
            shape = RoundedCornerShape(12.dp),
            color = if (selected) tronSurfaceVariant.copy(alpha = 0.55f) else inactiveSurfaceColor
        ) {
            // The positive prompt is always rendered, even if it is empty, unlike the negative
            // prompt and image, which are guarded.
            Text(
                text = item.prompt,
                modifier = Modifier.padding(12.dp),
                fontSize = fluid(12.5.sp),
                lineHeight = 17.sp,
                color = if (selected) tronTextBody else defaultTextColor
            )
        }

        // The whole negative section, label and box, appears only when the text is not blank.
        if (item.negativePrompt.isNotBlank()) {
            Text(
                text = "Negative Prompt",
                fontSize = fluid(11.5.sp),
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
                color = if (selected) tronRed else inactiveColor
            )
            // This box uses the same surface colors as the positive prompt but has 14dp of bottom
            // padding instead of 12dp.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, bottom = 14.dp),
                shape = RoundedCornerShape(12.dp),
                color = if (selected) tronSurfaceVariant.copy(alpha = 0.55f) else inactiveSurfaceColor
            ) {
                // The negative text keeps `inactiveColor` whether or not the item is selected;
                // only its label switches to red.
                Text(
                    text = item.negativePrompt,
                    modifier = Modifier.padding(12.dp),
                    fontSize = fluid(11.5.sp),
                    lineHeight = 16.sp,
                    color = inactiveColor
                )
            }
        }

        // The tag row scrolls horizontally, so many tags stay on a single line instead of
        // wrapping. An empty list skips the row and its 16dp bottom padding.
        if (item.styleTags.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each tag gets its own rounded chip in `inactiveSurfaceColor`, spaced 6dp apart
                // by the row's arrangement.
                item.styleTags.forEach { tag ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = inactiveSurfaceColor
                    ) {
                        Text(
                            text = tag,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            fontSize = AppTokens.Type.labelMd,
                            fontWeight = FontWeight.Medium,
                            color = defaultTextColor
                        )
                    }
                }
            }
        }

        // The two full-width buttons stack above a row holding two half-width outlined buttons.
        // Each button keeps a minimum height of 48dp.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Delegates to `promptPrimaryAction`, which plays the haptic and then closes the
            // panel.
            Button(
                onClick = { promptPrimaryAction(feedback, context, item, onClose) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = AppShape.cut(23.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10A37F))
            ) {}

            // Delegates to `promptSecondaryAction`, which behaves the same way as the primary
            // action.
            Button(
                onClick = { promptSecondaryAction(feedback, context, item, onClose) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = AppShape.cut(23.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1A73E8))
            ) {}

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Steps run in order: haptic, clipboard write of the full `item.prompt` as plain
                // text labelled "AI Prompt", a notice through `TronConsoleNotifier`, and finally
                // `onClose`. The panel is dismissed only after the copy and the notice have been
                // issued.
                OutlinedButton(
                    onClick = {
                        feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("AI Prompt", item.prompt))
                        TronConsoleNotifier.notify(context, "Full prompt copied to clipboard!")
                        onClose()
                    },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    shape = AppShape.cut(22.dp)
                ) {}

                // Shares the row equally with the copy button through `weight(1f)` and delegates
                // to `promptTertiaryAction`.
                OutlinedButton(
                    onClick = { promptTertiaryAction(feedback, context, item, onClose) },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    shape = AppShape.cut(22.dp)
                ) {}
            }
        }
    }
}

/**
 * Plays a long-press haptic and then calls `onClose`. It reads nothing from `context` or `item`.
 */
private fun promptPrimaryAction(feedback: HapticFeedback, context: Context, item: AiPhotoPromptItem, onClose: () -> Unit) {
    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    onClose()
}

/**
 * Same steps as `promptPrimaryAction`: a long-press haptic followed by `onClose`.
 */
private fun promptSecondaryAction(feedback: HapticFeedback, context: Context, item: AiPhotoPromptItem, onClose: () -> Unit) {
    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    onClose()
}

/**
 * Same steps as the other two handlers, a haptic followed by `onClose`, and it is invoked from the
 * second outlined button.
 */
private fun promptTertiaryAction(feedback: HapticFeedback, context: Context, item: AiPhotoPromptItem, onClose: () -> Unit) {
    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    onClose()
}
