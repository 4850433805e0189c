/*
 * Shows a modal bottom sheet where the user first chooses a share target and then taps a saved
 * message to send. TemplatePickerSheet holds the chosen-target state and gives each row a click
 * callback that calls onPick only once a target has resolved. Targets are looked up once per
 * context on the IO dispatcher, so the "Send with" chips appear only after the first frames. Below
 * them, the list area shows a spinner while isLoading is set, an empty-state message when there
 * are no templates, or one TemplatePickerRow per template. Each row draws a thumbnail only when
 * MessageTemplateManager gives it a picture file that exists.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.data.model.MessageTemplateEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.util.MessageTemplateManager
import com.example.util.TemplateShareHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bottom sheet for sending a saved message.
 *
 * The user first picks the app that sends it (chips built from
 * [TemplateShareHelper.availableTargets]), then taps a message in the list. Nothing is sent until
 * a message is tapped while a target is chosen.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TemplatePickerSheet(
    onDismiss: () -> Unit,
    /** Called with the tapped message and the chosen target. */
    onPick: (MessageTemplateEntity, TemplateShareHelper.ShareTarget) -> Unit,
    templates: List<MessageTemplateEntity>,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // When isTron is true, the sheet container is transparent, the drag handle is gold at 75%
    // alpha, and the send icons use TronGoldBright instead of the theme primary.
    val tron = WhoCallerThemeStyle.isTron()

    // Targets are looked up off the main thread when the sheet opens.
    val context = LocalContext.current
    // Both values are remembered without keys, so they survive recomposition but reset each time
    // the sheet enters composition; targets starts empty, which hides the whole target section
    // until the lookup finishes.
    var targets by remember { mutableStateOf<List<TemplateShareHelper.ShareTarget>>(emptyList()) }
    var chosenTargetId by remember { mutableStateOf<String?>(null) }
    // Keyed on context, so the lookup runs again only if the context changes, and each run
    // replaces the user's choice with the first found target.
    LaunchedEffect(context) {
        // The effect suspends here while availableTargets runs off the main thread; if the sheet
        // leaves composition first, the effect is cancelled and neither state value is written.
        val found = withContext(Dispatchers.IO) { TemplateShareHelper.availableTargets(context) }
        targets = found
        // Preselect the first target.
        chosenTargetId = found.firstOrNull()?.id
    }
    // Derived on every composition rather than stored. It is null while targets is still empty,
    // when no target was found (the preselected id is then null), or when the id matches nothing.
    // For example, with targets A and B and chosenTargetId "B" it gives B, and with no targets it
    // gives null.
    val target = targets.firstOrNull { it.id == chosenTargetId }
    // Only the path text is checked here, so a template whose picture file is missing still
    // counts, even though its row will show no thumbnail.
    val anyImage = templates.any { !it.imagePath.isNullOrBlank() }

    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping at a
    // half-expanded state first.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = AppShape.sheet,
        containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface,
        modifier = modifier,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 40.dp, height = 4.dp)
                    .clip(AppShape.pill)
                    .background(
                        if (tron) TronGold.copy(alpha = 0.75f)
                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
                    )
            )
        },
    ) {
        // Padding is applied before verticalScroll, so the 28dp bottom gap stays fixed outside the
        // scrolling area; because the content scrolls as one Column, every template row is
        // composed at once rather than lazily.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                "Send a saved message",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Choose where it goes, then choose the message. Nothing is sent until you tap one.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The destination choice comes before the message list.
            if (targets.isNotEmpty()) {
                Spacer(Modifier.height(AppTokens.Spacing.md))
                Text(
                    "Send with",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(AppTokens.Spacing.xs))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
                ) {
                    // A chip shows as selected by comparing against the resolved target rather
                    // than the raw id, so no chip looks selected when the id matches nothing; a
                    // tap stores the id and the next recomposition moves the highlight.
                    targets.forEach { option ->
                        GlassmorphicPill(
                            text = option.appName,
                            selected = option.id == target?.id,
                            onClick = { chosenTargetId = option.id },
                        )
                    }
                }
                // When some message has a picture, show the chosen target's hint about images.
                if (anyImage && target != null) {
                    // hintFor may return null, and then neither the spacer nor the text is drawn;
                    // imageInMessage is always true here because this branch needs anyImage.
                    TemplateShareHelper.hintFor(target, imageInMessage = true)?.let { hint ->
                        Spacer(Modifier.height(AppTokens.Spacing.sm))
                        Text(
                            hint,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            Spacer(Modifier.height(AppTokens.Spacing.md))

            // The order of the branches matters: isLoading wins even if templates are already
            // present, and the empty state shows only when not loading. In the list branch, a
            // row's onClick calls onPick with that template and the resolved target, or does
            // nothing when target is null. So with no share targets, rows are still shown and
            // tappable but send nothing.
            when {
                isLoading -> Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = AppTokens.Spacing.xl),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppTokens.Icon.xl),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

                templates.isEmpty() -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = AppTokens.Spacing.lg),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    TronIcon(
                        imageVector = Icons.Default.Send,
                        contentDescription = null,
                        tint = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
                        size = AppTokens.Icon.xl,
                    )
                    Spacer(Modifier.height(AppTokens.Spacing.md))
                    Text(
                        "No saved messages yet",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(AppTokens.Spacing.xs))
                    Text(
                        "Open Quick Message Templates in WhoCaller Personal Apps to write the messages you send often.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }

                else -> templates.forEach { template ->
                    TemplatePickerRow(
                        template = template,
                        onClick = target?.let { t -> { onPick(template, t) } } ?: {},
                    )
                    // A spacer follows every row, including the last, so the list ends with a
                    // small gap on top of the Column's bottom padding.
                    Spacer(Modifier.height(AppTokens.Spacing.sm))
                }
            }
        }
    }
}

/**
 * Draws one template as a clickable card: an optional square thumbnail, then the title, body and
 * category, then a send icon. The whole card takes the tap through onClick, and the icon has no
 * handler of its own.
 */
@Composable
private fun TemplatePickerRow(
    template: MessageTemplateEntity,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tron = WhoCallerThemeStyle.isTron()
    // Only a picture file that actually exists is shown.
    val imageFile = remember(template.imagePath) {
        // Remembered per imagePath, so pictureFile and the exists check run once per path, not on
        // every recomposition. If the file is created or deleted later while the path stays the
        // same, the cached result is kept. A null from pictureFile or a missing file both leave
        // imageFile null.
        MessageTemplateManager.pictureFile(template.imagePath)?.takeIf { it.exists() }
    }

    GlassmorphicCard(
        modifier = modifier.fillMaxWidth(),
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = AppTokens.Spacing.md, vertical = AppTokens.Spacing.sm),
    ) {
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // With no file, neither the thumbnail nor its spacer is drawn, so the text starts at
            // the card's inner padding.
            imageFile?.let { file ->
                AsyncImage(
                    model = file,
                    contentDescription = "The picture on this message",
                    modifier = Modifier
                        .size(56.dp)
                        .clip(AppShape.thumbnail),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(AppTokens.Spacing.sm))
            }
            // weight(1f) gives the text column whatever width is left after the 56dp thumbnail and
            // the send icon, so long text can't push the icon off the card; the title is cut to 2
            // lines and the body to 3, with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                // ifBlank also catches titles made only of whitespace; the category below falls
                // back to "General" in the same way.
                Text(
                    text = template.title.ifBlank { "Untitled message" },
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = template.body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(AppTokens.Spacing.xs))
                Text(
                    text = template.category.ifBlank { "General" },
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            TronIcon(
                imageVector = Icons.Default.Send,
                contentDescription = "Send this message",
                tint = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
                size = AppTokens.Icon.md,
            )
        }
    }
}
