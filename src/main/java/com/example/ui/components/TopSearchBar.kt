/*
 * Draws a pill-shaped search field with an optional clear button, voice button, and either a
 * filter button or caller-supplied trailing content beside it. TopSearchBar is the entry point: it
 * settles on one FocusRequester, then either hands everything to TronTopSearchBar or draws the
 * standard layout itself, using SearchBarTextField for the input. The query is fully hoisted.
 * Every edit, including the clear button's empty string, goes out through onQueryChange, and the
 * field only changes when the caller passes a new query back in. Both variants give the input,
 * clear and voice controls the same test tags and accessibility descriptions.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.CyberpunkCyan
import com.example.ui.theme.CyberpunkTextSecondary
import com.example.ui.theme.fluid
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.GoldTextSecondary
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextSecondary

/**
 * Top search bar with optional voice and filter buttons. Renders a Tron
 * variant when the Tron theme style is active.
 */
@Composable
fun TopSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Search by name or phone number",
    showFilters: Boolean = false,
    onFilterClick: (() -> Unit)? = null,
    onVoiceClick: (() -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    focusRequester: FocusRequester? = null,
) {
    // The local requester is remembered on every composition, even when the caller passes one.
    // This keeps the same instance across recompositions, so switching between a caller requester
    // and none never swaps in a fresh, unattached one.
    val rememberedFocusRequester = remember { FocusRequester() }
    // A caller-supplied requester always wins. This lets outside code, such as a screen that opens
    // with the keyboard up, move focus into this field.
    val actualFocusRequester = focusRequester ?: rememberedFocusRequester
    // When the Tron style is active, the whole bar comes from the Tron variant and the return
    // below skips the standard layout. None of the colour logic that follows applies to Tron.
    if (WhoCallerThemeStyle.isTron()) {
        TronTopSearchBar(
            query = query,
            onQueryChange = onQueryChange,
            modifier = modifier,
            placeholder = placeholder,
            showFilters = showFilters,
            onFilterClick = onFilterClick,
            onVoiceClick = onVoiceClick,
            trailingContent = trailingContent,
            focusRequester = actualFocusRequester,
        )
        return
    }
    // The two style flags are checked in order wherever a colour is chosen. If both were true,
    // cyberpunk would win, because every chain tests isCp first. When neither is set, the Material
    // colour scheme is used.
    val isCp = WhoCallerThemeStyle.isCyberpunk()
    val isGold = WhoCallerThemeStyle.isGold()
    val bg = WhoCallerThemeStyle.searchBarBackground()
    val border = WhoCallerThemeStyle.searchBarBorder()
    val iconColor = if (isCp) CyberpunkCyan else if (isGold) GoldPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    val cursorColor = if (isCp) CyberpunkCyan else if (isGold) GoldPrimary else MaterialTheme.colorScheme.primary
    // Label and hint are joined into one content description ("label. hint"), so a screen reader
    // announces both when it reaches the input.
    val a11yLabel = stringResource(R.string.a11y_search_field_label)
    val a11yHint = stringResource(R.string.a11y_search_field_hint)

    // The outer row splits the width: the pill takes weight 1f, and the optional filter button or
    // trailing content keeps its own size on the right.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A border is drawn only for the cyberpunk or gold styles and only when searchBarBorder
        // returns a value. Under the default style, no border is drawn even if one is returned.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(AppTokens.SearchBar.height)
                .clip(AppShape.pill)
                .background(bg)
                .then(
                    if ((isCp || isGold) && border != null)
                        Modifier.border(border, AppShape.pill)
                    else Modifier
                )
                .padding(horizontal = AppTokens.SearchBar.paddingH),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Inside the pill, the search glyph and any buttons keep their fixed sizes, and the
            // text area in between takes all remaining width.
            Row(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
            TronIcon(
                Icons.Default.Search,
                contentDescription = "Search",
                modifier = Modifier.size(AppTokens.Icon.md),
                tint = iconColor,
            )
            // This Box stacks its children. The placeholder is drawn first and the text field on
            // top of it, at the same start position, so the placeholder reads as the field's hint.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 10.dp, end = 6.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder appears only while the query is empty. It disappears on the
                // first typed character and returns when the caller sets the query back to "".
                if (query.isEmpty()) {
                    val placeholderColor = if (isCp) CyberpunkTextSecondary
                        else if (isGold) GoldTextSecondary
                        else MaterialTheme.colorScheme.onSurfaceVariant
                    // The placeholder is limited to one line, does not wrap and ends in an
                    // ellipsis. A long hint therefore never pushes the buttons out of the pill.
                    Text(
                        text = placeholder,
                        style = LocalTextStyle.current.copy(
                            color = placeholderColor,
                            fontSize = 14.5.sp.fluid(),
                        ),
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The field is composed whether or not the query is empty. The focus requester
                // always has a target, and focus is not lost when the placeholder toggles.
                SearchBarTextField(
                    query = query,
                    onQueryChange = onQueryChange,
                    focusRequester = actualFocusRequester,
                    contentDescription = "$a11yLabel. $a11yHint",
                    cursorColor = cursorColor,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The clear button exists only while there is text. It only reports "" through
            // onQueryChange, so the field empties only once the caller stores that value and
            // passes it back.
            if (query.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .size(48.dp) // touch-target wrapper — don't shrink
                        .clip(CircleShape)
                        .clickable { onQueryChange("") }
                        .testTag("search_clear_button"),
                    contentAlignment = Alignment.Center,
                ) {
                    TronIcon(
                        Icons.Default.Clear,
                        contentDescription = "Clear",
                        modifier = Modifier.size(AppTokens.Icon.sm),
                        tint = iconColor,
                    )
                }
            }
            // The mic button is omitted entirely when no voice callback is given, and the text
            // area widens to fill its space.
            if (onVoiceClick != null) {
                val micColor = if (isCp) CyberpunkCyan else if (isGold) GoldPrimary else MaterialTheme.colorScheme.primary
                Box(
                    modifier = Modifier
                        .size(48.dp) // touch-target wrapper — don't shrink
                        .clip(CircleShape)
                        .clickable { onVoiceClick() }
                        .testTag("search_voice_search_button"),
                    contentAlignment = Alignment.Center,
                ) {
                    TronIcon(
                        Icons.Default.Mic,
                        contentDescription = "Voice Search & Calling",
                        modifier = Modifier.size(AppTokens.Icon.md),
                        tint = micColor,
                    )
                }
            }
        }
        }
        // Filters and trailing content are mutually exclusive. The filter button needs both
        // showFilters and a non-null onFilterClick, and trailingContent is shown only when that
        // pair is not satisfied. With showFilters true but no callback, trailingContent still
        // shows.
        if (showFilters && onFilterClick != null) {
            val tint = if (isCp) CyberpunkCyan else if (isGold) GoldPrimary else MaterialTheme.colorScheme.primary
            // The filter glyph sits on a solid tint, so the glyph colour contrasts with that fill:
            // black on the cyan or gold fill, onPrimary on the Material primary fill.
            val onTint = if (isCp || isGold) Color.Black else MaterialTheme.colorScheme.onPrimary
            // Ripple is turned off with indication = null, so a press gives no visual feedback.
            // The interaction source is remembered so it survives recomposition.
            val filterInteractionSource = remember { MutableInteractionSource() }
            // Outer wrapper gives a 48dp touch target; the painted pill
            // inside stays at the xxl icon size.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(48.dp) // touch-target wrapper — don't shrink
                    .clip(CircleShape)
                    .clickable(
                        interactionSource = filterInteractionSource,
                        indication = null,
                        onClick = onFilterClick,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The painted circle is sized separately from the 48dp clickable wrapper. The
                // visible button can be smaller than its touch area without shrinking the area
                // that accepts taps.
                Box(
                    modifier = Modifier
                        .size(AppTokens.Icon.xxl)
                        .clip(CircleShape)
                        .background(tint),
                    contentAlignment = Alignment.Center,
                ) {
                    TronIcon(
                        Icons.Default.Tune,
                        contentDescription = "Filters",
                        modifier = Modifier.size(AppTokens.Icon.sm),
                        tint = onTint,
                    )
                }
            }
        } else if (trailingContent != null) {
            // Trailing content is placed after the pill in the outer row, so it takes the slot the
            // filter button would otherwise use.
            trailingContent()
        }
    }
}

/**
 * Shared by the standard layout. It is a controlled BasicTextField: it shows exactly the query it
 * is given and reports each edit through onQueryChange, with no local copy of the text.
 */
@Composable
private fun SearchBarTextField(
    query: String,
    onQueryChange: (String) -> Unit,
    focusRequester: FocusRequester,
    contentDescription: String,
    cursorColor: Color,
    modifier: Modifier = Modifier,
) {
    // The IME Search key only clears focus, which dismisses the cursor and usually the keyboard.
    // It triggers no search callback, because searching is driven by onQueryChange as the user
    // types.
    val focusManager = LocalFocusManager.current
    // The text colour is always the Material onSurface, whatever the style. Only the cursor
    // follows the style colour passed in. singleLine keeps Enter from adding newlines.
    androidx.compose.foundation.text.BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier
            .focusRequester(focusRequester)
            .semantics { this.contentDescription = contentDescription }
            .testTag("search_input_field"),
        textStyle = LocalTextStyle.current.copy(
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.5.sp.fluid(),
        ),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
        singleLine = true,
        cursorBrush = SolidColor(cursorColor),
    )
}

/**
 * Preview of the standard layout with an empty query, so the placeholder and the filter button
 * show and the clear and voice buttons do not.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0A0A0A)
@Composable
private fun TopSearchBarPreview() {
    MaterialTheme {
        TopSearchBar(
            query = "",
            onQueryChange = {},
            showFilters = true,
            onFilterClick = {},
        )
    }
}

/**
 * Tron layout with the same slots and the same rules as the standard one. The focusRequester is
 * non-null here because TopSearchBar has already settled which one to use.
 */
@Composable
private fun TronTopSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier,
    placeholder: String,
    showFilters: Boolean,
    onFilterClick: (() -> Unit)?,
    onVoiceClick: (() -> Unit)?,
    trailingContent: (@Composable () -> Unit)?,
    focusRequester: FocusRequester,
) {
    val focusManager = LocalFocusManager.current
    val a11yLabel = stringResource(R.string.a11y_search_field_label)
    val a11yHint = stringResource(R.string.a11y_search_field_hint)
    // One interaction source is shared by the plate's clickable and the press state. Pressing
    // anywhere on the plate drives the energy value used for the press effect and the glow below.
    val interactionSource = remember { MutableInteractionSource() }
    val energy = rememberTronPressState(interactionSource)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // BoxWithConstraints exposes the pill's real maxWidth, which the placeholder fitting below
        // needs.
        BoxWithConstraints(Modifier.weight(1f)) {
            val horizontalPad = AppTokens.SearchBar.paddingH
            // The 30dp slot gives the 20dp search glyph 5dp of space on each side.
            val iconSlot = 30.dp   // 20dp glyph + 5dp breathing space each side
            val clearSlot = 48.dp
            val voiceSlot = if (onVoiceClick != null) 48.dp else 0.dp
            // Width left for the placeholder: the pill width minus both paddings, the icon slot,
            // the text area's 10dp and 6dp padding, the voice slot and 4dp. The clear slot is not
            // subtracted because the placeholder only shows when the query is empty, and then the
            // clear button is absent. For example, 300dp wide with 12dp padding and voice on gives
            // 300−24−30−10−6−48−4 = 178dp. The result never goes below 48dp.
            val fieldWidth = (maxWidth - horizontalPad * 2 - iconSlot - 10.dp - 6.dp - voiceSlot - 4.dp)
                .coerceAtLeast(48.dp)
            // The placeholder is drawn upper-cased. That same string is what gets fitted, so the
            // style is measured against the text that actually appears.
            val label = placeholder.uppercase()
            val labelStyle = TronFittedLabel(label, TronType.hudCaption, fieldWidth)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(AppTokens.SearchBar.height)
                    .tronEnergyPress(energy)
                    .tronRadiantPlate(12.dp, TronSurface, TronEnergy, TronGoldBright, TronEnergy)
                    .clickable(interactionSource = interactionSource, indication = null) {
                        // A tap anywhere on the plate, including the padding and the glyph, moves
                        // focus into the text field. The whole pill therefore acts as a single
                        // input target.
                        focusRequester.requestFocus()
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // The glow overlay matches the plate's size without affecting layout. Its alpha is
                // energy × 0.40, so it is invisible at rest and reaches 0.40 at full press.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .graphicsLayer { alpha = energy.energy * 0.40f }
                        .tronEnergyGlow(TronEnergy, intensity = 1f),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .padding(horizontal = horizontalPad),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.size(iconSlot), contentAlignment = Alignment.Center) {
                        TronIcon(Icons.Default.Search, "Search", Modifier, TronGoldBright, TronEnergy, 20.dp, true)
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(start = 10.dp, end = 6.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // As in the standard layout, the placeholder is stacked under the text
                        // field and shown only while the query is empty. Here it uses the fitted
                        // style computed above.
                        if (query.isEmpty()) {
                            TronNeonText(
                                text = label,
                                modifier = Modifier.fillMaxWidth(),
                                color = TronTextSecondary,
                                glowColor = TronEnergy,
                                style = labelStyle,
                                glowRadius = 8.dp,
                            )
                        }
                        // This input matches SearchBarTextField in keyboard handling, test tag and
                        // description, but uses its own Tron text style and cursor colour.
                        androidx.compose.foundation.text.BasicTextField(
                            value = query,
                            onValueChange = onQueryChange,
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focusRequester)
                                .semantics { contentDescription = "$a11yLabel. $a11yHint" }
                                .testTag("search_input_field"),
                            textStyle = TronType.meta.copy(
                                color = TronText,
                                fontSize = 15.sp.fluid(),
                                letterSpacing = 0.5.sp,
                                lineHeight = 20.sp,
                            ),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                            singleLine = true,
                            cursorBrush = SolidColor(TronEnergy),
                        )
                    }
                    // The clear capsule uses the 48dp clearSlot. Like the standard layout, it only
                    // reports "" and relies on the caller to empty the query.
                    if (query.isNotEmpty()) {
                        TronEnergyCapsule(
                            onClick = { onQueryChange("") },
                            imageVector = Icons.Default.Clear,
                            contentDescription = "Clear",
                            height = clearSlot,
                            color = TronGoldBright,
                            energy = TronEnergy,
                            testTag = "search_clear_button",
                            iconSize = 18.dp,
                        )
                    }
                    if (onVoiceClick != null) {
                        TronEnergyCapsule(
                            onClick = { onVoiceClick() },
                            imageVector = Icons.Default.Mic,
                            contentDescription = "Voice Search & Calling",
                            height = 48.dp,
                            color = TronGoldBright,
                            energy = TronEnergy,
                            testTag = "search_voice_search_button",
                            iconSize = 16.dp,
                        )
                    }
                }
            }
        }
        // The filter and trailing-content rules are the same as in the standard layout. The
        // capsule takes an 8dp start padding to separate it from the pill.
        if (showFilters && onFilterClick != null) {
            TronEnergyCapsule(
                onClick = onFilterClick,
                imageVector = Icons.Default.Tune,
                contentDescription = "Filters",
                modifier = Modifier.padding(start = 8.dp),
                height = 48.dp,
                color = TronGoldBright,
                energy = TronEnergy,
                iconSize = 16.dp,
            )
        } else if (trailingContent != null) {
            trailingContent()
        }
    }
}
