/*
 * Renders the body of a card where the user picks a recipient country code, enters a phone number
 * and writes a message. All state is hoisted: the caller passes MutableState holders for the
 * selected code, phone text, message text, picker query and picker visibility. This composable
 * only reads them while drawing and writes them from click and edit callbacks, so each write
 * triggers recomposition from the caller's values. The cardTron flag switches every element
 * between the Tron look (cut shapes, gold colours, neon text) and the Material colour scheme.
 * Opening the country picker only resets countryQuery and sets showCountryPicker to true; nothing
 * here reads showCountryPicker, so drawing the picker is up to whoever holds that state.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextBody
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.util.CountryCodeInfo

// Card body with the recipient number (country chip + phone input), the
// popular-country row, the message input and the quick-message starters.
@Composable
private fun PhoneNumberCard(
    selectedCountryCode: MutableState<String>,
    cardTron: Boolean,
    focusManager: FocusManager,
    numColor: Color,
    messageInput: MutableState<String>,
    countryQuery: MutableState<String>,
    showCountryPicker: MutableState<Boolean>,
    phone: MutableState<String>,
    selectedInfo: CountryCodeInfo
) {

    // Every section below is a direct child of this column, so each gets the same 16dp inset and
    // 12dp gap without its own padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The title is drawn with TronNeonText in Tron mode and with plain bold Text
            // otherwise. Both use fluid() on the same 13sp size, so the two modes scale alike.
            if (cardTron) {
                TronNeonText(
                    "Recipient Phone Number",
                    Modifier.fillMaxWidth(),
                    TronGold,
                    TronGoldBright,
                    MaterialTheme.typography.titleSmall.copy(
                        fontSize = 13.sp.fluid(),
                        fontWeight = FontWeight.Bold
                    ),
                    8.dp
                )
            } else {
                Text(
                    text = "Recipient Phone Number",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp.fluid(),
                    fontWeight = FontWeight.Bold
                )
            }
            // The subtitle colour is TronTextSecondary in Tron mode and a fixed ARGB colour
            // otherwise. Its 11sp size is not passed through fluid(), unlike the title above it.
            Text(
                text = "190+ Countries Supported",
                color = if (cardTron) TronTextSecondary else Color(
                    0xFF25D366
                ),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // A horizontal strip with one chip per entry of POPULAR_COUNTRY_CODES, followed by one
        // extra chip that opens the full picker. LazyRow only composes the chips that are on
        // screen.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            items(POPULAR_COUNTRY_CODES) { countryObj ->
                val selected = countryObj.code == selectedCountryCode.value
                // Colours come from the pair (Tron mode, selected). For example, a Tron chip that
                // is selected gets a gold background with black text, and an unselected Tron chip
                // gets black with gold text. Outside Tron, a selected chip uses primaryContainer
                // and onPrimaryContainer, and any other chip uses surfaceVariant and
                // onSurfaceVariant. A chip counts as selected when its code string equals
                // selectedCountryCode.value, so two entries with the same code would both light
                // up.
                val bgColor = when {
                    cardTron && selected -> TronGold
                    cardTron -> Color.Black
                    selected -> MaterialTheme.colorScheme.primaryContainer
                    else -> MaterialTheme.colorScheme.surfaceVariant
                }
                val textColor = when {
                    cardTron && selected -> Color.Black
                    cardTron -> TronGold
                    selected -> MaterialTheme.colorScheme.onPrimaryContainer
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                // The same shape goes to both clip and the Surface, so the click ripple is cut to
                // the shape the chip is drawn in.
                val shape = if (cardTron) TronCutShape(5.dp) else AppShape.thumbnail
                // Only Tron chips get a border, and it turns brighter gold when the chip is
                // selected; in Material mode the colours alone show the selection.
                val border = if (cardTron) BorderStroke(
                    1.16.dp,
                    if (selected) TronGoldBright else TronGold
                ) else null
                Surface(
                    modifier = Modifier
                        .clip(shape)
                        .clickable {
                            // Only the code string is written here. The large chip further down
                            // shows selectedInfo, which is a separate parameter, so it changes
                            // only once the caller passes a new CountryCodeInfo.
                            selectedCountryCode.value = countryObj.code
                        },
                    shape = shape,
                    color = bgColor,
                    border = border
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The flag emoji keeps the default text colour; textColor applies only to
                        // the "+code" label.
                        Text(text = countryObj.flagEmoji, fontSize = 14.sp)
                        Text(
                            text = "+${countryObj.code}",
                            color = textColor,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // This trailing item sits after the whole list, so the "more" chip is always last in
            // the strip.
            item {
                val moreShape = if (cardTron) TronCutShape(8.dp) else AppShape.pill
                Surface(
                    modifier = Modifier
                        .clip(if (cardTron) TronCutShape(8.dp) else AppShape.pill)
                        .clickable {
                            // The query is cleared before the picker is shown, so it always opens
                            // with an empty search rather than the last one typed.
                            countryQuery.value = ""
                            showCountryPicker.value = true
                        },
                    shape = moreShape,
                    color = WhoCallerThemeStyle.filterChipContainer(false),
                    border = WhoCallerThemeStyle.filterChipBorder(false)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The content description is null because the icon is decorative; the "+
                        // 190+ More" text beside it names the chip.
                        TronIcon(
                            Icons.Default.Public,
                            null,
                            Modifier.size(13.dp),
                            WhoCallerThemeStyle.filterChipContent(false)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // In Tron mode TronType.hudLabel is the base style, otherwise the ambient
                        // LocalTextStyle. The explicit colour, fontSize and fontWeight are applied
                        // on top of either style.
                        Text(
                            text = "+ 190+ More",
                            color = WhoCallerThemeStyle.filterChipContent(false),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            style = if (cardTron) TronType.hudLabel else LocalTextStyle.current
                        )
                    }
                }
            }
        }
        // The country chip has a fixed 96×56dp size, and the phone field takes all remaining width
        // through weight(1f).
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val chipShape = if (cardTron) TronCutShape(8.dp) else AppShape.thumbnail
            // Outside Tron mode the chip uses surfaceVariant and outlineVariant at 0.6 alpha,
            // which makes it a softer chip beside the text field. Tron mode uses the same
            // container and border helpers as the "more" chip.
            val chipColor = if (cardTron) {
                WhoCallerThemeStyle.filterChipContainer(false)
            } else {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
            }
            val chipBorder = if (cardTron) {
                WhoCallerThemeStyle.filterChipBorder(false)
            } else {
                BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
            }
            // Tapping this chip does the same as the "more" chip: it resets the query and sets the
            // picker flag, so there are two ways into one picker.
            Surface(
                modifier = Modifier
                    .width(96.dp)
                    .height(56.dp)
                    .clip(if (cardTron) TronCutShape(8.dp) else AppShape.thumbnail)
                    .clickable {
                        countryQuery.value = ""
                        showCountryPicker.value = true
                    },
                shape = chipShape,
                color = chipColor,
                border = chipBorder
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(text = selectedInfo.flagEmoji, fontSize = 18.sp)
                    Text(
                        text = "+${selectedInfo.code}",
                        color = if (cardTron) TronGold else MaterialTheme.colorScheme.onSurface,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // The phone text is stored exactly as typed, with no filtering or formatting here. Any
            // cleanup of the number has to happen wherever phone.value is used. The Phone keyboard
            // with ImeAction.Next moves focus on to the message field, and the test tag lets UI
            // tests find this field.
            OutlinedTextField(
                value = phone.value,
                onValueChange = { phone.value = it },
                modifier = Modifier
                    .weight(1f)
                    .testTag("whatsapp_direct_phone_input"),
                placeholder = {
                    Text(text = "Enter number")
                },
                trailingIcon = {
                    if (phone.value.isNotBlank()) {
                        // The clear button appears only while the text is not blank. A value of
                        // only spaces counts as blank, so it shows no clear button even though the
                        // field is not empty.
                        IconButton(onClick = { phone.value = "" }) {
                            Icon(
                                imageVector = Icons.Default.Clear,
                                contentDescription = "Clear"
                            )
                        }
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next
                ),
                shape = AppShape.thumbnail,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = if (cardTron) TronText else MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = if (cardTron) TronTextBody else MaterialTheme.colorScheme.onSurface,
                    cursorColor = numColor,
                    focusedBorderColor = numColor,
                    unfocusedBorderColor = if (cardTron) TronSurfaceVariant else MaterialTheme.colorScheme.outline,
                    focusedLabelColor = numColor,
                    unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            )
        }

        // The message field grows from 2 to 4 visible lines, and longer text scrolls inside it.
        // Pressing Done calls focusManager.clearFocus(), which removes focus from the field.
        OutlinedTextField(
            value = messageInput.value,
            onValueChange = { messageInput.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("whatsapp_direct_msg_input"),
            placeholder = {
                Text(text = "Type your message")
            },
            trailingIcon = {
                if (messageInput.value.isNotBlank()) {
                    // Clearing sets an empty string, which hides this button again on the next
                    // recomposition because the blank check above then fails.
                    IconButton(onClick = { messageInput.value = "" }) {
                        Icon(
                            imageVector = Icons.Default.Clear,
                            contentDescription = "Clear"
                        )
                    }
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            singleLine = false,
            maxLines = 4,
            minLines = 2,
            shape = AppShape.thumbnail,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = if (cardTron) TronText else MaterialTheme.colorScheme.onSurface,
                unfocusedTextColor = if (cardTron) TronTextBody else MaterialTheme.colorScheme.onSurface,
                cursorColor = numColor,
                focusedBorderColor = numColor,
                unfocusedBorderColor = if (cardTron) TronSurfaceVariant else MaterialTheme.colorScheme.outline,
                focusedLabelColor = numColor,
                unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )

        // The section heading uses the same Tron/Material split as the card title, at 11.5sp
        // through fluid().
        if (cardTron) {
            TronNeonText(
                "Quick Message Starters",
                Modifier.fillMaxWidth(),
                TronGold,
                TronGoldBright,
                MaterialTheme.typography.bodySmall.copy(
                    fontSize = 11.5.sp.fluid(),
                    fontWeight = FontWeight.SemiBold
                ),
                7.dp
            )
        } else {
            Text(
                text = "Quick Message Starters",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.5.sp.fluid(),
                fontWeight = FontWeight.SemiBold
            )
        }
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // One pill is drawn per entry in QUICK_MESSAGE_TEMPLATES.
            items(QUICK_MESSAGE_TEMPLATES) { template ->
                val starterShape = if (cardTron) TronCutShape(4.dp) else AppShape.pill
                val starterBorder = if (cardTron) BorderStroke(0.87.dp, TronGold) else null
                Surface(
                    modifier = Modifier
                        .clip(starterShape)
                        .clickable {
                            // Tapping a starter replaces the whole message with the template; it
                            // does not append, so any text already typed is lost.
                            messageInput.value = template
                        },
                    shape = starterShape,
                    color = if (cardTron) Color.Black else MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                    border = starterBorder
                ) {
                    // The label keeps the first 16 characters and adds "..." only when the
                    // template is longer. For example, a 20-character template shows 16 characters
                    // plus "...", while one of exactly 16 characters shows in full. The full text
                    // is still what the tap above writes into the message.
                    Text(
                        text = template.take(16) + if (template.length > 16) "..." else "",
                        color = if (cardTron) TronGold else MaterialTheme.colorScheme.primary,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        maxLines = 1
                    )
                }
            }
        }
    }

}
