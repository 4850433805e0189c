/*
 * Renders a country dial-code picker panel: a header with a close button, a search field and a
 * scrollable list of country cards. All state lives in the MutableState holders passed in, and the
 * caller owns and observes them. Typing writes query, the clear icon empties it, tapping a card
 * writes selected and closes the picker, and the close icon only closes it. The neon flag switches
 * every color and text style between the Tron theme and MaterialTheme. The list always shows the
 * countries exactly as passed; query is only written here, never read for filtering.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronCard
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronPanel
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.TronType
import com.example.util.CountryCodeInfo

/**
 * Holds no state of its own, so every change goes through the passed holders and survives
 * recomposition only as long as the caller keeps those holders alive. The tint parameter colors
 * only the search icon, and scope is not read in the body.
 */
@Composable
private fun WhatsAppDirectScreenContent(
    countries: List<CountryCodeInfo>,
    selected: MutableState<CountryCodeInfo?>,
    neon: Boolean,
    pickerOpen: MutableState<Boolean>,
    query: MutableState<String>,
    tint: Color,
    scope: ColumnScope
) {
                                            // The root Column fills the space it is given, and the
                                            // list below takes whatever height the header and
                                            // search field leave, because of its weight(1f).
                                            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the title block take all width left after the close button,
                    // so long titles never push the button off screen.
                    Column(modifier = Modifier.weight(1f)) {
                        // Same title text in both branches; neon draws it with a glow at a 10.dp
                        // radius, otherwise it is plain titleMedium resized to 16sp bold.
                        if (neon) {
                            TronNeonText(
                                text = "Select Country Code",
                                modifier = Modifier.fillMaxWidth(),
                                bodyColor = TronGold,
                                glowColor = TronGoldBright,
                                style = TronType.displayName.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                                glowRadius = 10.dp
                            )
                        } else {
                            Text(
                                text = "Select Country Code",
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            )
                        }
                        // Static subtitle shown under the title; its text does not depend on
                        // countries.size.
                        Text(
                            text = "190+ global destinations directory",
                            color = if (neon) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            style = if (neon) TronType.hudCaption else LocalTextStyle.current
                        )
                    }
                    // Closing only flips pickerOpen to false; selected and query keep their
                    // values, so reopening shows the last search text.
                    IconButton(onClick = { pickerOpen.value = false }) {
                        TronIcon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = if (neon) TronGold else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // The two 10.dp spacers separate header, search field and list.
                Spacer(modifier = Modifier.height(10.dp))

                // Search input
                val queryStr = query.value
                // Controlled field: it shows query.value and writes each edit straight back, so
                // the caller can read or reset the text at any time.
                OutlinedTextField(
                    value = queryStr,
                    onValueChange = { query.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("country_picker_search_input"),
                    placeholder = { Text("Search country name or dial code (e.g. '91' or 'India')") },
                    leadingIcon = {
                        TronIcon(
                            imageVector = Icons.Default.Search,
                            contentDescription = "Search",
                            tint = tint,
                            modifier = Modifier.size(20.dp)
                        )
                    },
                    trailingIcon = {
                        if (query.value.isNotBlank()) {
                            // Shown only while the query holds a non-whitespace character, so a
                            // query of spaces alone has no clear button; tapping it sets query to
                            // the empty string.
                            IconButton(
                                onClick = { query.value = "" }
                            ) {
                                TronIcon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "Clear",
                                    tint = TronTextSecondary,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                        }
                    },
                    singleLine = true,
                    shape = AppShape.thumbnail
                )

                Spacer(modifier = Modifier.height(10.dp))

                // Country list
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Keys must be unique within the LazyColumn or it throws at runtime, so the
                    // key joins code, dial code and name; for example code "IN", dialCode "91",
                    // name "India" gives "IN_91_India". Two entries clash only if all three fields
                    // match.
                    items(
                        count = countries.size,
                        key = { idx ->
                            // Compound key built from code, dial code and name.
                            val c = countries[idx]
                            "${c.code}_${c.dialCode}_${c.name}"
                        }
                    ) { idx ->
                        val country = countries[idx]
                        // Selection is matched on code alone, so every row sharing the selected
                        // code is highlighted even if its dial code differs. With nothing
                        // selected, null?.code is null, and no row matches unless a country's code
                        // is itself null.
                        val isSelected = selected.value?.code == country.code
                        // rowTint colors the dial code and the flag box border. Neon uses bright
                        // gold for the selected row and plain gold for the others.
                        val rowTint = if (neon) {
                            if (isSelected) TronGoldBright else TronGold
                        } else {
                            // In the non-neon theme the selected row takes the celebPreviewAccent
                            // color, and the others use onSurface.
                            if (isSelected) celebPreviewAccent else MaterialTheme.colorScheme.onSurface
                        }
                        // The secondary color for the prefix and digit-range lines does not change
                        // with selection.
                        val rowSecondaryColor = if (neon) {
                            TronTextSecondary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                        // Tapping a card sets the selection and closes the picker in one click, so
                        // the choice is recorded before pickerOpen turns false.
                        androidx.compose.material3.Card(
                            onClick = {
                                selected.value = country
                                pickerOpen.value = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                containerColor = if (isSelected) {
                                    // The selected background is 8% opaque (alpha 0.08): white
                                    // over the dark neon theme, or a faint wash of the accent in
                                    // the Material theme.
                                    if (neon) {
                                        androidx.compose.ui.graphics.Color.White.copy(alpha = 0.08f)
                                    } else {
                                        celebPreviewAccent.copy(alpha = 0.08f)
                                    }
                                } else if (neon) {
                                    // Unselected rows use the theme's plain card or surface color.
                                    TronCard
                                } else {
                                    MaterialTheme.colorScheme.surface
                                }
                            ),
                            border = BorderStroke(
                                width = if (isSelected) 2.dp else 1.dp,
                                color = if (isSelected) {
                                    // The selected border is 2.dp in the strong row color;
                                    // unselected rows get a 1.dp border that barely shows.
                                    if (neon) TronGoldBright else celebPreviewAccent
                                } else {
                                    if (neon) {
                                        // An unselected neon border is white at 5% opacity, and a
                                        // Material one is the outline color at half opacity.
                                        androidx.compose.ui.graphics.Color.White.copy(alpha = 0.05f)
                                    } else {
                                        MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
                                    }
                                }
                            ),
                            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                        ) {
                            // SpaceBetween with the weighted left Row keeps the dial-code column
                            // pinned to the right edge whatever the name length.
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // Left side: Flag & Info
                                Row(
                                    modifier = Modifier.weight(1f),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    // Flag box
                                    Box(
                                        modifier = Modifier
                                            .size(36.dp)
                                            .background(
                                                if (neon) TronPanel else MaterialTheme.colorScheme.surfaceVariant,
                                                AppShape.rowIcon
                                            )
                                            .border(1.dp, rowTint.copy(alpha = 0.2f), AppShape.rowIcon),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The flag is drawn as text at 20sp in a 36.dp box, so it
                                        // needs a glyph that renders as text. Its border is
                                        // rowTint at 20% opacity.
                                        Text(
                                            text = country.flag,
                                            fontSize = 20.sp
                                        )
                                    }

                                    // The name is limited to one line so every row keeps the same
                                    // height. The line below repeats the country code labelled as
                                    // a prefix.
                                    Column {
                                        Text(
                                            text = country.name,
                                            color = if (neon) androidx.compose.ui.graphics.Color.White else MaterialTheme.colorScheme.onSurface,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1
                                        )
                                        // Uses the same secondary color as the digit-range line.
                                        Text(
                                            text = "Prefix: ${country.code}",
                                            color = rowSecondaryColor,
                                            fontSize = 10.sp
                                        )
                                    }
                                }

                                // Right side: Dial Code & digit range
                                Column(horizontalAlignment = Alignment.End) {
                                    // Adds a "+" before the stored dial code; for example dialCode
                                    // "91" is shown as "+91". Neon uses a monospaced number style
                                    // so the codes line up from row to row.
                                    Text(
                                        text = "+${country.dialCode}",
                                        color = rowTint,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        style = if (neon) TronType.monoNumbers else LocalTextStyle.current
                                    )
                                    // Shows the allowed length of the national number as min to
                                    // max; minLength 10 and maxLength 10 read "10 - 10 digits".
                                    // The values are shown as they are, without any check.
                                    Text(
                                        text = "${country.minLength} - ${country.maxLength} digits",
                                        color = rowSecondaryColor,
                                        fontSize = 9.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }

}
