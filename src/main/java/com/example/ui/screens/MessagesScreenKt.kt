/*
 * Renders the messages screen: a title row with an optional sync action, a search field, a row of
 * category filter chips, either the conversation list or an empty-state panel, and a modal for
 * writing a new SMS. The function keeps almost no state of its own. Query, selected category,
 * dialog visibility and recent query live in MutableState holders passed in by the caller, and
 * this code writes to them directly so the caller sees each change. It does no filtering or
 * counting: threads and categoryCounts are shown exactly as given. Every visual element branches
 * on tronEnabled between Tron components, shapes and colours and plain Material 3 ones, while
 * layout and behaviour stay the same in both branches; a send leaves through onNewMessage with
 * recipient, body and a SIM number of 1 or 2.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronDeckRadarRing
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.TronRadianceAnchor
import com.example.ui.components.TronRadianceState
import com.example.ui.components.tronRadiantBloomStack
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.indigoLight
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronRed
import com.example.ui.theme.tronSurface
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextBody
import com.example.util.SimManagerHelper

/**
 * Parameters fall into three groups. Some are state holders this function both reads and writes:
 * dialogOpen, queryState, selectedCategoryState and recentQueryState. Some are read-only data to
 * display: threads, categoryCounts, the show flags and radianceState. The rest are callbacks. A
 * null onRefresh removes the sync button entirely rather than disabling it. paddingValues is
 * applied once, on the outer Box, so every child of the screen is inset by it.
 */
@Composable
internal fun messagesScreenContent(
    context: Context,
    dialogOpen: MutableState<Boolean>,
    tronEnabled: Boolean,
    queryState: MutableState<String>,
    categoryCounts: List<Int>,
    selectedCategoryState: MutableState<SmsCategory>,
    threads: List<GroupedMessageThread>,
    showPinned: Boolean,
    showBadges: Boolean,
    showPreviews: Boolean,
    radianceState: TronRadianceState,
    recentQueryState: MutableState<String>,
    onRefresh: (() -> Unit)?,
    onNewMessage: (String, String, Int) -> Unit,
    paddingValues: PaddingValues,
) {
    // Outer container for both the screen content and the new-message dialog branch at its end.
    // TopCenter keeps the Column anchored to the top edge and centred horizontally.
    Box(
        modifier = Modifier.fillMaxSize().padding(paddingValues),
        contentAlignment = Alignment.TopCenter,
    )
    {
        // Vertical order here is the on-screen order: title, search, chips, then the list or the
        // empty state, which takes whatever height remains.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 840.dp)
                .padding(horizontal = AppTokens.Spacing.screenH),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The wrapper gives the bloom something to size against. matchParentSize makes the
            // bloom take the Row's measured size without changing it. Because the bloom is emitted
            // first, it draws beneath the title.
            Box(modifier = Modifier.fillMaxWidth()) {
                // Tron: radiant bloom behind the title row.
                if (tronEnabled) {
                    // Only composed when tronEnabled. The bloom reads radianceState.breath, while
                    // each list row receives radianceState.edge, so the two effects follow
                    // separate values of the same state object.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .tronRadiantBloomStack(radianceState.breath, anchor = TronRadianceAnchor.TopLeft),
                    )
                }
                // Title row with sync button
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (tronEnabled) {
                        // The title gets the same titleLg font size in both branches, so switching
                        // modes does not shift the row's height much; only the style base, colour
                        // and glow differ.
                        TronNeonText(
                            text = "Messages",
                            color = tronGold,
                            glowColor = tronGoldBright,
                            style = TronType.displayName.copy(fontSize = AppTokens.Type.titleLg),
                            glowRadius = 12.dp,
                        )
                    } else {
                        Text(
                            "Messages",
                            style = MaterialTheme.typography.titleLarge.copy(
                                fontSize = AppTokens.Type.titleLg,
                                fontWeight = FontWeight.Bold,
                            ),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    // When onRefresh is null the Row holds only the title, and SpaceBetween then
                    // leaves it at the start edge.
                    if (onRefresh != null) {
                        // The 48dp button keeps a full touch target, while the icon inside is
                        // drawn at the small icon token size. The click simply invokes onRefresh
                        // with no state change here.
                        IconButton(
                            onClick = { onRefresh() },
                            modifier = Modifier.size(48.dp),
                        ) {
                            TronIcon(
                                Icons.Default.Sync,
                                "Sync messages",
                                modifier = Modifier.size(AppTokens.Icon.sm),
                                tint = if (tronEnabled) tronGold else MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
            }

            // Search field with a clear button.
            val searchShape =
                if (tronEnabled) TronCutShape(10.dp) else AppShape.thumbnail
            // The field is controlled: it always shows queryState.value, and each keystroke writes
            // straight back to queryState, so the caller observes every change as it happens. The
            // placeholder counts the threads passed in. With 12 threads it reads "Search 12
            // conversations…", and with an empty list it falls back to a generic prompt. The
            // number therefore tracks whatever list the caller currently supplies.
            OutlinedTextField(
                value = queryState.value,
                onValueChange = { queryState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .testTag("messages_search_field"),
                placeholder = {
                    val ph =
                        if (threads.isNotEmpty()) {
                            "Search ${threads.size} conversations…"
                        } else {
                            "Search messages…"
                        }
                    Text(
                        text = ph,
                        fontSize = AppTokens.Type.labelLg,
                        maxLines = 1,
                    )
                },
                leadingIcon = { com.example.ui.components.SearchLeadingIcon() },
                trailingIcon = {
                    if (queryState.value.isNotEmpty()) {
                        // Appears for any non-empty query, including one made only of spaces.
                        // Tapping it writes an empty string to queryState, which also hides the
                        // button again on the next recomposition.
                        IconButton(
                            onClick = { queryState.value = "" },
                            modifier = Modifier.size(AppTokens.Icon.xl),
                        ) {
                            com.example.ui.components.ClearIcon()
                        }
                    }
                },
                singleLine = true,
                shape = searchShape,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedTextColor = if (tronEnabled) tronText else MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = if (tronEnabled) tronText else MaterialTheme.colorScheme.onSurface,
                        cursorColor = if (tronEnabled) tronGoldBright else MaterialTheme.colorScheme.primary,
                        focusedContainerColor =
                            if (tronEnabled) {
                                // Focused and unfocused container colours are identical in both
                                // modes. Focus is therefore signalled only by the border and the
                                // cursor colour.
                                tronSurface.copy(
                                    alpha = 0.88f,
                                )
                            } else {
                                MaterialTheme.colorScheme.surface
                            },
                        unfocusedContainerColor =
                            if (tronEnabled) {
                                tronSurface.copy(
                                    alpha = 0.88f,
                                )
                            } else {
                                MaterialTheme.colorScheme.surface
                            },
                        focusedBorderColor = if (tronEnabled) tronGoldBright else MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor =
                            if (tronEnabled) {
                                // The unfocused border is dimmed to 45% alpha in Tron mode, or to
                                // 50% of outlineVariant otherwise. The focused border above uses
                                // the full-strength colour.
                                tronGold.copy(
                                    alpha = 0.45f,
                                )
                            } else {
                                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                            },
                    ),
            )

            // Category filter chips.
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // SmsCategory.values() yields every category in declaration order. Chip order
                // follows the enum, and a newly added entry gets a chip without any change here.
                items(SmsCategory.values()) { cat ->
                    val isSelected = selectedCategoryState.value == cat
                    // categoryCounts is indexed by ordinal, so its order must match the enum's
                    // declaration order. An index past the end yields 0 instead of throwing. For
                    // example, with counts [7, 0, 3], the third category shows "(3)", the second
                    // shows no count, and a fourth category shows no count either.
                    val count = categoryCounts.getOrElse(cat.ordinal) { 0 }
                    // Tapping a chip always selects it. Tapping the chip that is already selected
                    // writes the same value and leaves the selection as it was, so this row offers
                    // no way to clear the category filter.
                    FilterChip(
                        selected = isSelected,
                        onClick = { selectedCategoryState.value = cat },
                        label = {
                            Text(
                                if (count > 0) "${cat.label} ($count)" else cat.label,
                                fontSize = 11.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                            )
                        },
                        shape =
                            if (tronEnabled) {
                                // The chip shape follows the same mode switch as the search field,
                                // with a smaller 6dp cut in Tron mode.
                                TronCutShape(6.dp)
                            } else {
                                AppShape.chip
                            },
                        colors =
                            FilterChipDefaults.filterChipColors(
                                selectedContainerColor =
                                    if (tronEnabled) {
                                        // Only the selected state is tinted. Unselected chips use
                                        // the plain surface colour, so the selection stands out
                                        // mainly by container colour and bold label weight.
                                        tronGold.copy(
                                            alpha = 0.18f,
                                        )
                                    } else {
                                        MaterialTheme.colorScheme.secondaryContainer
                                    },
                                selectedLabelColor = if (tronEnabled) tronGoldBright else MaterialTheme.colorScheme.onSecondaryContainer,
                                containerColor = if (tronEnabled) tronSurface else MaterialTheme.colorScheme.surface,
                                labelColor = if (tronEnabled) tronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
                            ),
                        modifier =
                            if (tronEnabled) {
                                // tronRadiantPlate is added only in Tron mode. The plain branch
                                // passes a bare Modifier, leaving the chip at its default size and
                                // drawing.
                                Modifier.tronRadiantPlate(glowRadius = AppTokens.Spacing.sm)
                            } else {
                                Modifier
                            },
                    )
                }
            }

            // Threads list
            Spacer(modifier = Modifier.height(2.dp))
            // The empty state replaces the LazyColumn rather than overlaying it. When the list
            // empties, the list and its default scroll state leave composition. When threads
            // return, the list starts again from the top.
            if (threads.isEmpty()) {
                // fillMaxSize inside the Column takes the height left below the chips, so the
                // message is centred in that remaining area rather than on the whole screen.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (tronEnabled) {
                        // Padding comes after the plate in the chain. The 16dp therefore falls
                        // inside the plate's painted area, and the glow frames the icon and text.
                        Column(
                            modifier =
                                Modifier
                                    .then(
                                        Modifier.tronRadiantPlate(
                                            glowRadius = 16.dp,
                                            containerColor = tronSurface.copy(alpha = 0.92f),
                                        ),
                                    )
                                    .padding(
                                        horizontal = 16.dp,
                                        vertical = 16.dp,
                                    ),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The ring and the icon share this 64dp box. The later child draws on
                            // top, so the 28dp chat icon sits over the centre of the ring.
                            Box(
                                modifier = Modifier.size(64.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // isDimmed is set because this ring marks an empty state, not an
                                // active one. The ring fills the whole 64dp box.
                                TronDeckRadarRing(
                                    modifier = Modifier.fillMaxSize(),
                                    ringColor = tronGold,
                                    isDimmed = true,
                                )
                                TronIcon(
                                    Icons.AutoMirrored.Filled.Chat,
                                    null,
                                    modifier = Modifier.size(28.dp),
                                    tint = tronGoldBright,
                                )
                            }
                            Spacer(modifier = Modifier.height(10.dp))
                            // The heading uses isNotBlank. A query of only spaces therefore counts
                            // as no query, and the text names the selected category instead, built
                            // from that category's label.
                            TronNeonText(
                                text =
                                    if (queryState.value.isNotBlank()) {
                                        "No matching messages"
                                    } else {
                                        "No messages in ${selectedCategoryState.value.label}"
                                    },
                                color = tronGold,
                                glowColor = tronGoldBright,
                                style = TronType.displayName.copy(fontSize = 15.sp),
                                glowRadius = 10.dp,
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            // The helper line is the same fixed sentence in both branches; only
                            // its style and colour differ.
                            Text(
                                "Start a new conversation here. Your phone's SMS history stays on this phone.",
                                style = TronType.body.copy(fontSize = 12.sp),
                                color = tronTextBody,
                                textAlign = TextAlign.Center,
                            )
                        }
                    } else {
                        // Plain branch of the same empty state. It drops the plate and ring, uses
                        // a larger faded icon, and keeps the same two messages.
                        Column(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The icon is tinted at 40% alpha of onSurfaceVariant, so it reads as
                            // a background illustration rather than a control.
                            TronIcon(
                                Icons.AutoMirrored.Filled.Chat,
                                null,
                                modifier = Modifier.size(AppTokens.Icon.xxl),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // Same heading rule as the Tron branch: any non-blank query gives "No
                            // matching messages"; otherwise the text names the selected category.
                            Text(
                                text =
                                    if (queryState.value.isNotBlank()) {
                                        "No matching messages"
                                    } else {
                                        "No messages in ${selectedCategoryState.value.label}"
                                    },
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                "Start a new conversation here. Your phone's SMS history stays on this phone.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            } else {
                // The 72dp bottom content padding lets the last row scroll well clear of the
                // list's bottom edge. Rows are spaced 3dp apart.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 2.dp, bottom = 72.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // Rows are keyed by canonicalKey. The keys must be unique across threads, or
                    // LazyColumn throws at runtime. Stable keys also keep each row's state
                    // attached to its thread when the list reorders. Each row gets a callback that
                    // writes recentQueryState, the same state the Send button writes after a
                    // successful send.
                    items(
                        items = threads,
                        key = { it.canonicalKey },
                    ) { thread ->
                        MessageThreadItem(
                            thread = thread,
                            showPinned = showPinned,
                            showBadges = showBadges,
                            showPreviews = showPreviews,
                            tronRadianceEnabled = tronEnabled,
                            glowPulse = radianceState.edge,
                            context = context,
                            onRecentQueryChanged = { recentQueryState.value = it },
                        )
                    }
                }
            }
        }

        // New message dialog
        if (dialogOpen.value) {
            // These remember calls sit inside the dialogOpen branch. When the dialog closes, the
            // draft, the SIM choice and hasSim2 all leave composition. Each new opening therefore
            // starts with empty fields and SIM 1.
            val recipientValue = remember { mutableStateOf("") }
            val bodyValue = remember { mutableStateOf("") }
            // Only 1 or 2 is ever stored. The value starts at 1, and the toggle below flips
            // between the two.
            val newMsgDialogSim = remember { mutableIntStateOf(1) }
            // Evaluated once per dialog opening, and again only if context changes. The result
            // decides whether the SIM chip responds to taps.
            val hasSim2 = remember(context) { SimManagerHelper.hasSim2Cached(context) }

            // A back press or a tap outside only clears dialogOpen. Nothing is sent, and the draft
            // is discarded with the remembered state.
            Dialog(onDismissRequest = { dialogOpen.value = false }) {
                // Padding comes before the plate in the chain, so the 12dp margin lies outside the
                // glow. In Tron mode the card's own container is transparent, so the colour drawn
                // by tronRadiantPlate is what shows through.
                Card(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(12.dp)
                            .then(
                                if (tronEnabled) {
                                    Modifier.tronRadiantPlate(
                                        glowRadius = 14.dp,
                                        containerColor = tronSurface.copy(alpha = 0.94f),
                                    )
                                } else {
                                    Modifier
                                },
                            ),
                    shape = if (tronEnabled) TronCutShape(14.dp) else AppShape.innerPanel,
                    colors =
                        CardDefaults.cardColors(
                            containerColor = if (tronEnabled) Color.Transparent else MaterialTheme.colorScheme.surface,
                        ),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Header row: the title sits at the start and the SIM chip at the end.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (tronEnabled) {
                                // The dialog title uses the same neon-or-plain split as the screen
                                // title, at a smaller size.
                                TronNeonText(
                                    text = "New Message",
                                    color = tronGold,
                                    glowColor = tronGoldBright,
                                    style = TronType.displayName.copy(fontSize = 16.sp),
                                    glowRadius = 10.dp,
                                )
                            } else {
                                Text(
                                    "New Message",
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                                )
                            }
                            // At least 48dp hit target; the chip inside remains the compact visual cue.
                            Box(
                                modifier =
                                    Modifier
                                        .heightIn(min = 48.dp)
                                        .widthIn(min = 48.dp)
                                        .clickable {
                                            // Without a second SIM the tap does nothing and the
                                            // value stays 1. With one, successive taps alternate 1
                                            // → 2 → 1.
                                            if (hasSim2) {
                                                newMsgDialogSim.intValue = if (newMsgDialogSim.intValue == 1) 2 else 1
                                            }
                                        },
                                contentAlignment = Alignment.Center,
                            ) {
                                if (tronEnabled) {
                                    // Container, edge and glow switch to indigoLight only when SIM
                                    // 2 is chosen and hasSim2 holds. The value can only reach 2
                                    // while hasSim2 is true, and hasSim2 stays fixed unless
                                    // context changes. The label text and these colours therefore
                                    // stay in step.
                                    Box(
                                        modifier =
                                            Modifier
                                                .tronRadiantPlate(
                                                    glowRadius = 6.dp,
                                                    containerColor =
                                                        if (newMsgDialogSim.intValue == 2 && hasSim2) {
                                                            indigoLight.copy(
                                                                alpha = 0.22f,
                                                            )
                                                        } else {
                                                            tronGold.copy(alpha = 0.16f)
                                                        },
                                                    edgeColor = if (newMsgDialogSim.intValue == 2 && hasSim2) indigoLight else tronGold,
                                                    edgeGlow = if (newMsgDialogSim.intValue == 2 && hasSim2) indigoLight else tronGoldBright,
                                                    wireColor = tronRed,
                                                    false,
                                                ).clip(TronCutShape(6.dp))
                                                .padding(horizontal = 8.dp, vertical = 3.dp),
                                    ) {
                                        // The label and its colour follow the stored value alone.
                                        // Because of the toggle rule above, "SIM 2" only appears
                                        // on a device where the second SIM was detected.
                                        Text(
                                            text = if (newMsgDialogSim.intValue == 2) "SIM 2" else "SIM 1",
                                            style = TronType.hudCaption,
                                            color = if (newMsgDialogSim.intValue == 2) indigoLight else tronGoldBright,
                                        )
                                    }
                                } else {
                                    // Plain branch of the chip. It clips first so the 15%-alpha
                                    // background takes the chip shape, and padding comes last so
                                    // the text sits inside the tint.
                                    Box(
                                        modifier =
                                            Modifier
                                                .clip(AppShape.chip)
                                                .background(
                                                    if (newMsgDialogSim.intValue == 2 && hasSim2) {
                                                        indigoLight.copy(
                                                            alpha = 0.15f,
                                                        )
                                                    } else {
                                                        MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                                                    },
                                                ).padding(horizontal = 8.dp, vertical = 3.dp),
                                    ) {
                                        Text(
                                            text = if (newMsgDialogSim.intValue == 2) "SIM 2" else "SIM 1",
                                            fontSize = AppTokens.Type.labelMd,
                                            fontWeight = FontWeight.Bold,
                                            color = if (newMsgDialogSim.intValue == 2) indigoLight else MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(12.dp))

                        // One shape is shared by both input fields so they match each other in
                        // either mode.
                        val fieldShape =
                            if (tronEnabled) {
                                TronCutShape(8.dp)
                            } else {
                                AppShape.chip
                            }
                        // The recipient is free text. Nothing here checks the number format; the
                        // only check is that it is not blank before Send is enabled.
                        OutlinedTextField(
                            value = recipientValue.value,
                            onValueChange = { recipientValue.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = {
                                Text(
                                    text = "Phone number",
                                    fontSize = AppTokens.Type.labelLg,
                                )
                            },
                            singleLine = true,
                            shape = fieldShape,
                            colors =
                                OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = if (tronEnabled) tronText else MaterialTheme.colorScheme.onSurface,
                                    unfocusedTextColor = if (tronEnabled) tronText else MaterialTheme.colorScheme.onSurface,
                                    focusedBorderColor = if (tronEnabled) tronGoldBright else MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = if (tronEnabled) tronGold.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outlineVariant,
                                ),
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // The body field grows from 3 to 5 visible lines and then scrolls. There
                        // is no length limit on the body here.
                        OutlinedTextField(
                            value = bodyValue.value,
                            onValueChange = { bodyValue.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = {
                                Text(
                                    text = "Type a message…",
                                    fontSize = AppTokens.Type.labelLg,
                                )
                            },
                            maxLines = 5,
                            minLines = 3,
                            shape = fieldShape,
                            colors =
                                OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = if (tronEnabled) tronText else MaterialTheme.colorScheme.onSurface,
                                    unfocusedTextColor = if (tronEnabled) tronText else MaterialTheme.colorScheme.onSurface,
                                    focusedBorderColor = if (tronEnabled) tronGoldBright else MaterialTheme.colorScheme.primary,
                                    unfocusedBorderColor = if (tronEnabled) tronGold.copy(alpha = 0.45f) else MaterialTheme.colorScheme.outlineVariant,
                                ),
                        )

                        Spacer(modifier = Modifier.height(14.dp))
                        // Both buttons take weight 1f, so they split the row's width equally.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Cancel only clears dialogOpen. It never calls onNewMessage, and the
                            // draft is dropped with the dialog's remembered state.
                            Button(
                                onClick = { dialogOpen.value = false },
                                modifier = Modifier.weight(1f),
                                colors =
                                    ButtonDefaults.buttonColors(
                                        containerColor =
                                            if (tronEnabled) {
                                                tronRed.copy(
                                                    alpha = 0.16f,
                                                )
                                            } else {
                                                MaterialTheme.colorScheme.surfaceVariant
                                            },
                                        contentColor = if (tronEnabled) tronRed else MaterialTheme.colorScheme.onSurfaceVariant,
                                    ),
                                shape = if (tronEnabled) TronCutShape(8.dp) else AppShape.chip,
                            ) {
                                Text(
                                    text = "Cancel",
                                    fontSize = 12.sp,
                                    color = if (tronEnabled) tronRed else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Enabled only when both fields contain at least one non-whitespace
                            // character. The click handler re-checks the same condition, so even a
                            // click that does arrive never sends with a blank field.
                            Button(
                                onClick = {
                                    if (recipientValue.value.isNotBlank() && bodyValue.value.isNotBlank()) {
                                        // The values are passed exactly as typed, without
                                        // trimming. A recipient of " 555 1234 " keeps its
                                        // surrounding spaces. The SIM argument is always 1 or 2.
                                        onNewMessage(recipientValue.value, bodyValue.value, newMsgDialogSim.intValue)
                                        dialogOpen.value = false
                                        // This runs after dialogOpen is cleared but still reads
                                        // the typed recipient. The lambda holds the state object
                                        // itself, and the dialog's remembered state is only
                                        // dropped at the next recomposition.
                                        recentQueryState.value = recipientValue.value
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = recipientValue.value.isNotBlank() && bodyValue.value.isNotBlank(),
                                colors =
                                    ButtonDefaults.buttonColors(
                                        containerColor = if (tronEnabled) tronGold else MaterialTheme.colorScheme.primary,
                                        contentColor = if (tronEnabled) Color(0xFF07101A) else MaterialTheme.colorScheme.onPrimary,
                                    ),
                                shape = if (tronEnabled) TronCutShape(8.dp) else AppShape.chip,
                            ) {
                                // The Send label keeps the larger labelLg size, while Cancel uses
                                // 12sp, so the primary action reads slightly stronger.
                                Text(
                                    text = "Send",
                                    fontSize = AppTokens.Type.labelLg,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
