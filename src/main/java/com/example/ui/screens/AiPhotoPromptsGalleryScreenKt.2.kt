/*
 * Renders the searchable prompt gallery pane: a search field, a scrolling row of category chips, a
 * line with the prompt count and style filters, and below them either an empty-state panel or an
 * adaptive grid of prompt cards. The composable keeps no state of its own. Every query and
 * selection arrives as a parameter, and every change leaves through onSearchChange,
 * onCategorySelected and onStyleSelected, so the caller must filter list and pass the new values
 * back before anything on screen changes. The isTron flag switches between neon-theme colors and
 * visuals and the plain palette passed in. Prompt taps, highlighting, haptics and opening are
 * handed through to PromptCard unchanged.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.LearningGuideCard
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.components.TronPulseIndicator
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.ui.theme.fluid

/**
 * The content pane that lays out the search field, category and style chips,
 * and the prompt grid or empty state.
 */
@Composable
fun AiPhotoPromptsGalleryContent(
    background: Color,
    list: List<AiPhotoPromptItem>,
    gallery: AiPromptGallery,
    isTron: Boolean,
    chipContainer: Color,
    chipSelected: Color,
    onPromptClick: (AiPhotoPromptItem) -> Unit,
    surfaceColor: Color,
    textColor: Color,
    hintColor: Color,
    highlightedPromptId: String,
    haptic: HapticFeedback,
    context: Context,
    onOpen: (String) -> Unit,
    fieldContainer: Color,
    accent: Color,
    border: Color,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    categories: List<String>,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit,
    styles: List<String>,
    selectedStyle: String,
    onStyleSelected: (String) -> Unit,
    innerPadding: PaddingValues
) {
    // The background is applied after innerPadding and navigationBarsPadding, so it fills only the
    // inset area left over and not the region under the system bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .navigationBarsPadding()
            .background(background),
        contentAlignment = Alignment.TopCenter
    ) {
        // The header column is measured first, and the grid or empty state after it then gets only
        // the height that remains in this column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 840.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
                // The field is controlled: its value is searchQuery, so typed characters appear
                // only once the caller sends them back through onSearchChange.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { onSearchChange(it) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(
                        color = textColor,
                        fontSize = fluid(14.5.sp),
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp
                    ),
                    placeholder = {
                        Text(
                            text = "Search prompts, styles, keywords...",
                            color = hintColor,
                            fontSize = fluid(13.5.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    leadingIcon = {
                        TronIcon(
                            Icons.Default.Search,
                            contentDescription = "Search",
                            modifier = Modifier.size(AppTokens.Icon.md),
                            tint = accent
                        )
                    },
                    trailingIcon = {
                        if (searchQuery.isNotBlank()) {
                            // The clear button appears only when isNotBlank is true, so a query of
                            // spaces alone keeps its text but shows no button. Tapping it sends an
                            // empty string through the same callback as typing.
                            IconButton(
                                onClick = { onSearchChange("") },
                                modifier = Modifier.size(48.dp)
                            ) {
                                // The icon is drawn at the small token size, while the 48dp
                                // IconButton around it keeps a full touch target.
                                TronIcon(
                                    Icons.Default.Close,
                                    contentDescription = "Clear",
                                    modifier = Modifier.size(AppTokens.Icon.sm),
                                    tint = hintColor
                                )
                            }
                        }
                    },
                    shape = AppShape.cut(28.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = if (isTron) TronText else textColor,
                        unfocusedTextColor = if (isTron) TronTextBody else textColor,
                        focusedContainerColor = fieldContainer,
                        unfocusedContainerColor = fieldContainer,
                        cursorColor = accent,
                        focusedBorderColor = accent,
                        unfocusedBorderColor = border
                    )
                )

                Spacer(modifier = Modifier.height(8.dp))
                // Categories can be wider than the screen, so the row scrolls sideways. The scroll
                // position is remembered at this spot in the composition and survives
                // recomposition.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A chip counts as selected by plain string equality with selectedCategory. If
                    // no entry matches, no chip is highlighted. If the list holds the same name
                    // twice, both copies light up together.
                    categories.forEach { cat ->
                        val isSelected = selectedCategory == cat
                        // The clickable Box enforces a 48dp minimum height, so the whole touch
                        // target responds even though the chip Surface inside is drawn shorter.
                        Box(
                            modifier = Modifier.heightIn(min = 48.dp).clickable {
                                onCategorySelected(cat)
                            },
                            contentAlignment = Alignment.Center
                        ) {
                            Surface(
                                shape = AppShape.chip,
                                color = if (isSelected) accent else chipContainer,
                                border = BorderStroke(1.dp, if (isSelected) accent else border)
                            ) {
                                Text(
                                    text = cat,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                                    color = if (isSelected) {
                                        // A selected chip is filled with accent. Its label then
                                        // uses a fixed near-black in Tron mode, or the theme's
                                        // onPrimary otherwise, so it stays readable on that fill.
                                        if (isTron) Color(0xFF01030A) else MaterialTheme.colorScheme.onPrimary
                                    } else textColor,
                                    fontSize = AppTokens.Type.labelMd,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))
                // The count and the style filters share one line. The count sizes itself to its
                // text, and the style row takes the rest.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count is the size of list as passed in, which is already filtered, so it
                    // follows the current search and selections. With fill = false the text takes
                    // only the width it needs, up to its weighted share, and cuts off with an
                    // ellipsis past that.
                    Text(
                        text = "${list.size} curated prompts",
                        modifier = Modifier.weight(1f, fill = false),
                        color = hintColor,
                        fontSize = fluid(11.5.sp),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // This nested row has weight(1f) without fill = false, so it claims the
                    // remaining width and scrolls sideways when the styles need more room.
                    Row(
                        modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Style options have no chip background. Selection shows only through the
                        // accent color and bold weight, and it is matched the same way as
                        // categories, by string equality.
                        styles.forEach { style ->
                            val selected = selectedStyle == style
                            Box(
                                modifier = Modifier.heightIn(min = 48.dp).clickable {
                                    onStyleSelected(style)
                                },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = style,
                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                                    color = if (selected) accent else hintColor,
                                    fontSize = AppTokens.Type.labelSm,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }
            }

            // The empty state is chosen whenever the filtered list is empty, so the learning
            // guide, which is emitted only inside the grid, is hidden as well.
            if (list.isEmpty()) {
                // The first padding argument is the horizontal inset from the layout tokens. The
                // vertical inset is a fixed 32dp.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(AppTokens.Layout.emptyStatePadding, vertical = 32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // In Tron mode the message sits on a full-width radiant plate with 20dp of
                    // inner padding. Otherwise the column wraps its content with no decoration.
                    Column(
                        modifier = if (isTron) Modifier.fillMaxWidth().tronRadiantPlate(cornerRadius = 16.dp).padding(20.dp) else Modifier,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Tron mode shows an animated gold pulse where the plain theme shows a
                        // large static search icon tinted with the hint color.
                        if (isTron) {
                            TronPulseIndicator(
                                modifier = Modifier.size(28.dp),
                                color = TronGold
                            )
                        } else {
                            TronIcon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.xxl), tint = hintColor)
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        if (isTron) {
                            // The neon text fills the width so that its centered alignment takes
                            // effect. The plain Text below has no width modifier and is centered
                            // by the column instead.
                            TronNeonText(
                                text = "No matching prompts found",
                                modifier = Modifier.fillMaxWidth(),
                                color = TronGold,
                                glowColor = TronGoldBright,
                                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                                spacing = 10.dp
                            )
                        } else {
                            Text(
                                text = "No matching prompts found",
                                color = textColor,
                                fontSize = AppTokens.Type.titleSm,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "Try searching another keyword or reset category.",
                            color = hintColor,
                            fontSize = AppTokens.Type.labelMd,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Reset fires three callbacks in order: clear the query, then category,
                        // then style. It sends the literal "All" for both filters, so the caller's
                        // categories and styles need an entry spelled exactly that for a chip or
                        // option to show as selected afterward.
                        Button(
                            onClick = {
                                onSearchChange("")
                                onCategorySelected("All")
                                onStyleSelected("All")
                            },
                            modifier = Modifier.heightIn(min = 48.dp),
                            shape = AppShape.cut(20.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isTron) TronGold else textColor,
                                contentColor = if (isTron) Color(0xFF01030A) else Color.White
                            )
                        ) {
                            Text("Reset")
                        }
                    }
                }
            } else {
                // Column count comes from GridCells.Adaptive. For example, a 400dp wide pane
                // leaves 376dp after the 12dp side padding. Then (376 + 10) / (160 + 10) ≈ 2.27
                // gives 2 columns, each about 183dp wide.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The guide is copied to a local val so the null check can smart-cast it for
                    // the item below.
                    val guide = gallery.guide
                    if (guide != null) {
                        // The guide spans maxLineSpan, so it fills a whole row above the cards
                        // whatever the column count. It has no key, so its slot is tracked by
                        // position.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            LearningGuideCard(
                                guide = guide,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                        }
                    }
                    // Cards are keyed by id, so scroll position and item state follow each prompt
                    // when filtering reorders the list. Lazy grids reject duplicate keys, so ids
                    // in list must be unique.
                    items(
                        items = list,
                        key = { it.id }
                    ) { item ->
                        PromptCard(
                            item = item,
                            isTron = isTron,
                            chipContainer = chipContainer,
                            chipSelected = chipSelected,
                            onPromptClick = onPromptClick,
                            surfaceColor = surfaceColor,
                            textColor = textColor,
                            hintColor = hintColor,
                            highlightedPromptId = highlightedPromptId,
                            haptic = haptic,
                            context = context,
                            onOpen = onOpen
                        )
                    }
                }
            }
        }
    }
}
