/*
 * Emits one Material card per AI photo prompt into a lazy grid, styled by theme colors passed in
 * and by an isTron switch that swaps the card's fill, border, elevation and category badge. Each
 * card stacks a header row (category badge, one-line title, star count, copy button), a prompt
 * preview of up to three lines beside an accent bar, and a footer of hints. Tapping the card body
 * reports the prompt through onPromptSelected. The copy button calls copyPromptToClipboard with
 * the context, then onPromptCopied, then fires haptic feedback, in that order. Which card reads as
 * copied comes only from the caller's copiedPromptId, so the caller owns that state and must
 * change it for any card's copied look to change.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronLabelFontFamily
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy

/** Adds one clickable prompt card per entry of [prompts] to the grid. */
internal fun LazyGridScope.aiPhotoPromptItems(
    prompts: List<AiPhotoPromptItem>,
    isTron: Boolean,
    themeCardBg: Color,
    themeBorder: Color,
    onPromptSelected: (AiPhotoPromptItem) -> Unit,
    themePillBg: Color,
    themeTextMain: Color,
    themeTextMuted: Color,
    copiedPromptId: String?,
    haptic: HapticFeedback,
    context: Context,
    onPromptCopied: (AiPhotoPromptItem) -> Unit,
) {
    // Cards follow the order of prompts, and an empty list adds nothing to the grid.
    items(prompts) { item ->
        val cardShape = AppShape.card
        // In Tron mode the container is transparent so the plate drawn by bgModifier shows
        // through; otherwise the card is filled with themeCardBg.
        val cardColors = CardDefaults.cardColors(
            containerColor = if (isTron) androidx.compose.ui.graphics.Color.Transparent else themeCardBg,
        )
        // A null border means the Tron card draws no outline at all, not a transparent one.
        val cardBorder = if (!isTron) {
            androidx.compose.foundation.BorderStroke(1.dp, themeBorder)
        } else null
        // Elevation drops to zero in Tron mode, which removes the shadow that would otherwise show
        // under the transparent container.
        val cardElevation = CardDefaults.cardElevation(
            defaultElevation = if (!isTron) 1.dp else 0.dp,
        )

        // Radiant plate behind the card for Tron
        val bgModifier = if (isTron) {
            // This 14dp radius is set separately from cardShape, so changing AppShape.card does
            // not change the plate's corners.
            Modifier.tronRadiantPlate(
                radius = 14.dp,
            )
        } else Modifier

        // bgModifier comes before clickable and testTag in the chain, so the whole card surface
        // invokes onPromptSelected. The tag embeds the id, so two prompts with the same id share
        // one tag.
        Card(
            shape = cardShape,
            colors = cardColors,
            elevation = cardElevation,
            border = cardBorder,
            modifier = Modifier
                .fillMaxWidth()
                .then(bgModifier)
                .clickable { onPromptSelected(item) }
                .testTag("prompt_card_${item.id}"),
        ) {
            // Recomputed for each item on every recomposition. If several items share an id equal
            // to copiedPromptId, all of them show the copied state at once.
            val isCopied = copiedPromptId == item.id
            // Three stacked rows: the header, the preview and the footer. The header and footer
            // get 12dp padding, while the preview gets 4dp vertically.
            Column(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // ── Header: category tag + title + copy button ──
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Category badge
                    androidx.compose.material3.Surface(
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                        color = themePillBg,
                        modifier = Modifier.padding(end = 8.dp),
                    ) {
                        // Letter mark for Tron
                        if (isTron) {
                            // Tron badge: a fixed letter mark followed by the category text, both
                            // in themeTextMuted.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The fixed 14dp box keeps the 9sp letter centred and the badge
                                // height steady whatever the font's metrics are.
                                Box(
                                    modifier = Modifier
                                        .padding(start = 8.dp, top = 2.dp, bottom = 2.dp)
                                        .size(14.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // TronFontFamily is used only for this mark; the category text
                                    // beside it keeps the theme's labelSmall font.
                                    androidx.compose.material3.Text(
                                        text = "V",
                                        color = themeTextMuted,
                                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                                            .copy(fontSize = 9.sp, fontFamily = TronLabelFontFamily),
                                    )
                                }
                                // The padding is 6dp rather than the 8dp of the plain badge,
                                // because the letter box already adds 8dp of start padding.
                                androidx.compose.material3.Text(
                                    text = item.category.uppercase(),
                                    color = themeTextMuted,
                                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                                )
                            }
                        } else {
                            // Plain badge: the category alone, uppercased for display only, with
                            // item.category left unchanged.
                            androidx.compose.material3.Text(
                                text = item.category.uppercase(),
                                color = themeTextMuted,
                                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            )
                        }
                    }
                    // weight(1f) gives the title whatever width is left after the badge, star
                    // count and copy button are measured. A long title is therefore cut to one
                    // line with an ellipsis instead of pushing the button out of view.
                    androidx.compose.material3.Text(
                        text = item.title,
                        color = themeTextMain,
                        style = androidx.compose.material3.MaterialTheme
                            .typography.titleSmall
                            .copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
                    // Star count
                    androidx.compose.material3.Text(
                        text = item.getStarsDisplay(),
                        color = themeTextMuted,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                    // Inline copy button
                    PromptCopyButton(
                        isCopied = isCopied,
                        onCopy = {
                            copyPromptToClipboard(context, item)
                            onPromptCopied(item)
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        },
                        modifier = Modifier.wrapContentSize(Alignment.CenterEnd),
                    )
                }

                // ── Prompt preview: accent line + text ──
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                        .height(IntrinsicSize.Min),
                ) {
                    // Accent left line
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .heightIn(min = 20.dp)
                            .fillMaxHeight()
                            .background(
                                color = themeTextMuted.copy(alpha = 0.4f),
                                shape = androidx.compose.foundation.shape.RoundedCornerShape(2.dp),
                            ),
                    )
                    // With the 12dp row padding and the 3dp accent bar, the preview text starts 12
                    // + 3 + 10 = 25dp from the card's edge.
                    Spacer(modifier = Modifier.width(10.dp))
                    // Takes the rest of the row and shows at most three lines; the full prompt is
                    // left to whatever onPromptSelected opens.
                    androidx.compose.material3.Text(
                        text = item.prompt,
                        color = themeTextMain,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                        maxLines = 3,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
                }

                // ── Footer: hints ──
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, bottom = 12.dp, top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This is a fixed hint that does not depend on the item or the theme mode.
                    androidx.compose.material3.Text(
                        text = "Tap to view full prompt",
                        color = themeTextMuted,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                    )
                    // This weighted spacer pushes the copy hint to the right edge, however short
                    // the left hint is.
                    Spacer(modifier = Modifier.weight(1f))
                    // This label reads the same isCopied as the copy button, so the two change
                    // together when copiedPromptId changes. When not copied, fontWeight is null
                    // and the labelSmall style's own weight applies.
                    androidx.compose.material3.Text(
                        text = if (isCopied) "Copied \u2713" else "Tap to Copy",
                        color = if (isCopied) themeTextMain else themeTextMuted,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                        fontWeight = if (isCopied) androidx.compose.ui.text.font.FontWeight.Medium else null,
                    )
                }
            }
        }
    }
}

/** The card's star line: how many times the prompt was copied, e.g. "★ 1420". */
private fun AiPhotoPromptItem.getStarsDisplay(): String = "★ $copyCount"

/** Puts the prompt text on the clipboard. */
private fun copyPromptToClipboard(context: Context, item: AiPhotoPromptItem) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("AI Prompt", item.prompt))
}

/** The card's copy button; it shows a check once [isCopied]. */
@androidx.compose.runtime.Composable
private fun PromptCopyButton(isCopied: Boolean, onCopy: () -> Unit, modifier: Modifier = Modifier) {
    androidx.compose.material3.IconButton(onClick = onCopy, modifier = modifier.size(36.dp)) {
        androidx.compose.material3.Icon(
            imageVector = if (isCopied) androidx.compose.material.icons.Icons.Default.Check else androidx.compose.material.icons.Icons.Default.ContentCopy,
            contentDescription = if (isCopied) "Copied" else "Copy prompt",
        )
    }
}
