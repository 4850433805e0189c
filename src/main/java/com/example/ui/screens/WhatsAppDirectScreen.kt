/*
 * Builds a WhatsApp send link from the country code, phone and message held in Compose state, then
 * opens it in WhatsApp or WhatsApp Business. Only after a launch succeeds is the number recorded
 * in a recent list, which is kept both in state and in SharedPreferences. The launcher first
 * checks the input, then builds the URL, tries the chosen package and finally falls back to any
 * app that handles the link.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import com.example.util.CountryCodeHelper
import com.google.i18n.phonenumbers.PhoneNumberUtil
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.ui.components.TronConsoleNotifier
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CardDefaults
import com.example.ui.theme.TronSurface
import com.example.util.SafeLog
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import com.example.ui.components.TronPulseIndicator
import androidx.compose.material.icons.filled.ArrowDropDown
import com.example.ui.components.TronConsoleSheetContent

internal fun readCountryCode(state: MutableState<String>) = state.value
private fun readPhone(state: MutableState<String>) = state.value
private fun readMessage(state: MutableState<String>) = state.value
private fun readDirectUseBusiness(state: MutableState<Boolean>) = state.value
internal fun writeDirectUseBusiness(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readSearchQuery(state: MutableState<String>) = state.value
private fun readRecentItems(state: MutableState<List<WhatsAppDirectRecentItem>>) = state.value

private fun saveRecent(
    prefs: SharedPreferences,
    recent: MutableState<List<WhatsAppDirectRecentItem>>,
    phone: String,
    countryCode: String,
    message: String,
    useBusiness: Boolean
) {
    val current = readRecentItems(recent).toMutableList()
    // Only digits are compared, so "+1 555-0100" and "15550100" count as the same number.
    val cleanPhone = phone.replace(Regex("[^0-9]"), "")
    // One entry per number: drop any older entry with the same digits.
    current.removeAll { it.phone.replace(Regex("[^0-9]"), "") == cleanPhone }
    current.add(0, WhatsAppDirectRecentItem(phone, countryCode, message.take(60), System.currentTimeMillis(), useBusiness))
    // The trim happens after the insert, so a 16th entry pushes out the oldest one.
    val trimmed = current.take(15)
    setRecentItems(recent, trimmed)
    saveRecentsToPrefs(prefs, trimmed)
}

internal fun launchWhatsApp(
    context: Context,
    phone: MutableState<String>,
    countryCode: MutableState<String>,
    message: MutableState<String>,
    prefs: SharedPreferences,
    recent: MutableState<List<WhatsAppDirectRecentItem>>,
    useBusiness: Boolean
) {
    val cleanPhone = readPhone(phone).replace(Regex("[^0-9]"), "")
    // With fewer than 5 digits nothing is launched and nothing is saved.
    if (cleanPhone.length < 5) {
        TronConsoleNotifier.notify(context, "Please enter a valid phone number")
        return
    }
    val cc = readCountryCode(countryCode).replace(Regex("[^0-9]"), "")
    // Digits that start with the code already carry it, unless they are a valid local number
    // while the digits after the code are not: with cc "91", "919876543210" is left unchanged,
    // while the local "9123456789" becomes "919123456789".
    val phoneUtil = PhoneNumberUtil.getInstance()
    val isValidUnderCc = { digits: String -> runCatching { phoneUtil.isValidNumber(phoneUtil.parse("+$cc$digits", null)) }.getOrDefault(false) }
    val carriesCc = cleanPhone.startsWith(cc) && !(isValidUnderCc(cleanPhone) && !isValidUnderCc(cleanPhone.removePrefix(cc)))
    val fullNumber = if (carriesCc) cleanPhone else cc + cleanPhone
    val encodedMsg = Uri.encode(readMessage(message).trim())
    // A blank or whitespace-only message gives an empty encoding, so the text parameter is left
    // out of the URL.
    val url = if (encodedMsg.isNotBlank()) {
        "https://api.whatsapp.com/send?phone=$fullNumber&text=$encodedMsg"
    } else {
        "https://api.whatsapp.com/send?phone=$fullNumber"
    }

    val pkg = if (useBusiness) "com.whatsapp.w4b" else "com.whatsapp"
    val label = if (useBusiness) "WhatsApp Business" else "WhatsApp"

    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage(pkg)
            // This flag lets the intent start from a context that is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        // The raw phone text is saved here, not the digits-only form.
        saveRecent(prefs, recent, readPhone(phone), readCountryCode(countryCode), readMessage(message), useBusiness)
    } catch (_: Exception) {
        // Fall back to any app that can handle the link.
        try {
            val fallback = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(fallback)
            saveRecent(prefs, recent, readPhone(phone), readCountryCode(countryCode), readMessage(message), useBusiness)
        } catch (_: Exception) {
            TronConsoleNotifier.notify(context, "Could not open $label. Please make sure WhatsApp is installed.")
        }
    }
}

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
                val selected = countryObj.dialCode == selectedCountryCode.value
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
                            selectedCountryCode.value = countryObj.dialCode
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
                        Text(text = countryObj.flag, fontSize = 14.sp)
                        Text(
                            text = countryObj.dialCode,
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
                    Text(text = selectedInfo.flag, fontSize = 18.sp)
                    Text(
                        text = selectedInfo.dialCode,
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

/*
 * Renders a country dial-code picker panel: a header with a close button, a search field and a
 * scrollable list of country cards. All state lives in the MutableState holders passed in, and the
 * caller owns and observes them. Typing writes query, the clear icon empties it, tapping a card
 * writes selected and closes the picker, and the close icon only closes it. The neon flag switches
 * every color and text style between the Tron theme and MaterialTheme. The list always shows the
 * countries exactly as passed; query is only written here, never read for filtering.
 */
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
                                color = TronGold,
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
                            val country = countries[idx]
                            "${country.code}_${country.dialCode}_${country.name}"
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
                                    TronSurface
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
                                                if (neon) TronSurfaceVariant else MaterialTheme.colorScheme.surfaceVariant,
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
                                        text = country.dialCode,
                                        color = rowTint,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                        style = if (neon) TronType.displayNumber else LocalTextStyle.current
                                    )
                                }
                            }
                        }
                    }
                }
            }

}

/*
 * Turns the recent-chats list into a JSON array string under one preferences key and back again,
 * so saving and loading must use the same key and field names. Loading returns an empty list when
 * nothing is stored, and failures are logged instead of thrown. The remaining setters only assign
 * a value to the given MutableState.
 */
// Helpers that load and save the recent-chats history through shared preferences, plus small
// state setters used by the screen's composables.

private fun loadRecentsFromPrefs(prefs: SharedPreferences): List<WhatsAppDirectRecentItem> {
    // A missing key returns an empty list without running the JSON parser.
    val json = prefs.getString("recents_history_json", null) ?: return emptyList()
    val list = mutableListOf<WhatsAppDirectRecentItem>()
    try {
        val arr = JSONArray(json)
        for (i in 0 until arr.length()) {
            // getJSONObject throws on a non-object element, and the catch then keeps the items
            // already added, so a bad third entry still returns the first two.
            val recentJson = arr.getJSONObject(i)
            list.add(
                WhatsAppDirectRecentItem(
                    phone = recentJson.optString("phone", ""),
                    countryCode = recentJson.optString("countryCode", "+91"),
                    lastMessage = recentJson.optString("lastMessage", ""),
                    timestamp = recentJson.optLong("timestamp", System.currentTimeMillis()),
                    isBusiness = recentJson.optBoolean("isBusiness", false)
                )
            )
        }
    } catch (e: Exception) {
        SafeLog.w("WhatsAppDirectScreen", "Something in this part did not work", e)
    }
    return list
}

private fun saveRecentsToPrefs(prefs: SharedPreferences, list: List<WhatsAppDirectRecentItem>) {
    try {
        val arr = JSONArray()
        list.forEach { item ->
            val recentJson = JSONObject().apply {
                put("phone", item.phone)
                put("countryCode", item.countryCode)
                put("lastMessage", item.lastMessage)
                put("timestamp", item.timestamp)
                put("isBusiness", item.isBusiness)
            }
            arr.put(recentJson)
        }
        // Each call overwrites the whole stored array, and apply() commits it asynchronously.
        prefs.edit().putString("recents_history_json", arr.toString()).apply()
    } catch (e: Exception) {
        SafeLog.w("WhatsAppDirectScreen", "Something in this part did not work", e)
    }
}

// Setters for the screen's mutable state
private fun setPhoneText(s: MutableState<String>, v: String) { s.value = v }
private fun setCountryCodeText(s: MutableState<String>, v: String) { s.value = v }
private fun setMessageText(s: MutableState<String>, v: String) { s.value = v }
private fun setFourthText(s: MutableState<String>, v: String) { s.value = v }
private fun setRecentItems(s: MutableState<List<WhatsAppDirectRecentItem>>, v: List<WhatsAppDirectRecentItem>) { s.value = v }

/*
 * Renders a stateless top app bar for the direct-message screen, in which every colour, shape and
 * font choice branches on isDarkMode. Dark mode uses the Tron neon components and theme values,
 * while light mode uses Material typography and the colour scheme. The title column stacks a
 * heading, a small tag chip and a one-line subtitle. The only callback, onBack, goes to the
 * navigation icon button, and since no state is held the bar recomposes purely from its two
 * parameters.
 */
// Top app bar of the direct chat screen: the title column with its neon or plain heading,
// the filter chip with its caption, and the navigation icon button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhatsAppDirectScreenContent(
    isDarkMode: Boolean,
    onBack: () -> Unit
) {
    // The bar's container is transparent in dark mode, so whatever lies behind the screen shows
    // through; light mode uses the Material surface colour.
    TopAppBar(
        title = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Both heading branches use 18.sp passed through fluid with bold weight, so the
                // heading size matches across modes, and only the dark branch adds a gold glow of
                // 11.dp radius.
                if (isDarkMode) {
                    TronNeonText(
                        text = "WhatsApp Direct",
                        color = TronGold,
                        glowColor = TronGoldBright,
                        style = TronType.displayName.copy(fontSize = 18.sp.fluid(), fontWeight = FontWeight.Bold),
                        glowRadius = 11.dp
                    )
                } else {
                    Text(
                        text = "WhatsApp Direct",
                        style = MaterialTheme.typography.titleLarge.copy(fontSize = 18.sp.fluid(), fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }

                // Instant Chat tag
                val tagShape = if (isDarkMode) TronCutShape(6.dp) else AppShape.pill
                // In light mode the tag fill is the same fixed green as the label text at 15%
                // alpha, giving a faint tint behind full-strength green text.
                val tagContainer = if (isDarkMode) WhoCallerThemeStyle.filterChipContainer(false) else Color(0xFF25D366).copy(alpha = 0.15f)
                // Dark mode passes false to the filter chip helpers, matching the content colour
                // used below, while light mode passes a null border, so the pill has no outline.
                val tagBorder = if (isDarkMode) WhoCallerThemeStyle.filterChipBorder(false) else null

                Surface(
                    color = tagContainer,
                    shape = tagShape,
                    border = tagBorder
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // This if-expression both emits and returns: in dark mode it places the
                        // pulse dot and a 4.dp gap into the Row before yielding the caption style,
                        // so they sit left of the label, whereas light mode adds nothing and takes
                        // the ambient text style.
                        val labelStyle = if (isDarkMode) {
                            TronPulseIndicator(modifier = Modifier.size(6.dp), color = TronGold)
                            Spacer(Modifier.width(4.dp))
                            TronType.hudCaption
                        } else {
                            LocalTextStyle.current
                        }

                        // The explicit 9.sp size and bold weight override whatever labelStyle
                        // carries, so only its other attributes, such as the font family, differ
                        // between modes.
                        Text(
                            text = "Instant Chat",
                            style = labelStyle,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            color = if (isDarkMode) WhoCallerThemeStyle.filterChipContent(false) else Color(0xFF25D366)
                        )
                    }
                }

                // The dark subtitle uses 11.5.sp without fluid, unlike the heading, so its size is
                // not scaled through that helper.
                Text(
                    text = "Message any number without saving contacts",
                    style = if (isDarkMode) TronType.body.copy(fontSize = 11.5.sp) else MaterialTheme.typography.bodySmall,
                    color = if (isDarkMode) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = if (isDarkMode) Color.Transparent else MaterialTheme.colorScheme.surface
        )
    )
}

/*
 * Renders pieces of a WhatsApp direct-dial bottom sheet: a centered country label with a dropdown
 * arrow, a clear-recents action, and the sheet content. Every composable switches its styling or
 * wrapping on isTron, picking Tron theme values when it is true and MaterialTheme values
 * otherwise. WhatsAppDirectSheetContent builds one body lambda and shows it either inside
 * TronConsoleSheetContent or directly. The recents list lives in a MutableState, and
 * clearRecentsAction empties both that state and the stored copy.
 */
// This excerpt holds part of the WhatsApp direct-dial screen: a country label row,
// a clear-recents action and the body of the bottom sheet. It uses these members
// declared elsewhere in the class:
//   ColumnScope.WhatsAppSheetBody(recents, phoneState, isTron, countryCodeState, messageState, nowMillis)
//   saveRecentsToPrefs(prefs: SharedPreferences, list: List<WhatsAppDirectRecentItem>)
@Composable
private fun CountryLabelRow(
    country: CountryCodeInfo,
    isTron: Boolean,
    codeState: MutableState<String>
) {
    // The row fills the space it is given and centers its children both ways, so the label and
    // arrow sit together as one centered group inside 6.dp of horizontal padding.
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Flag followed by the current value of the code state
        val fullLabel = "${country.flag} ${codeState.value}"
        // Reads codeState.value during composition, so a new code recomposes the label; for a code
        // such as "+91" the text is the flag, a space, then "+91", and maxLines = 1 keeps it on
        // one line.
        Text(
            text = fullLabel,
            style = if (isTron) TronType.hudLabel else LocalTextStyle.current,
            color = if (isTron) WhoCallerThemeStyle.filterChipContent(false) else MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            fontSize = 13.5.sp,
            maxLines = 1
        )
        // A 2.dp gap keeps the dropdown arrow close to the label text.
        Spacer(Modifier.width(2.dp))
        // The 18.dp arrow is tinted TronGold in Tron mode and onSurfaceVariant otherwise, so it
        // reads as a secondary hint next to the bold label.
        TronIcon(
            icon = Icons.Default.ArrowDropDown,
            contentDescription = "Select Country",
            modifier = Modifier.size(18.dp),
            tint = if (isTron) TronGold else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * prefs must be non-null when this is called, because the !! below throws a NullPointerException
 * on null.
 */
private fun clearRecentsAction(
    prefs: SharedPreferences?,
    recentDials: androidx.compose.runtime.MutableState<List<WhatsAppDirectRecentItem>>
) {
    // Emptying the state first recomposes any list reading recentDials, so the recents vanish from
    // the screen at once.
    recentDials.value = emptyList()
    // Writes the same empty list through saveRecentsToPrefs, so the stored recents match the
    // cleared state.
    saveRecentsToPrefs(prefs!!, emptyList())
}

// ═════════════════════════════════════════════════════════════════════════════
//  [TronConsoleSheetContent Routing Wrap]
//  When Tron is on, the bottom-sheet body is placed inside a
//  TronConsoleSheetContent; otherwise it renders directly in the sheet.
// ═════════════════════════════════════════════════════════════════════════════

@Composable
fun ColumnScope.WhatsAppDirectSheetContent(
    isTron: Boolean,
    recents: List<WhatsAppDirectRecentItem>,
    phoneState: MutableState<String>,
    countryCodeState: MutableState<String>,
    messageState: MutableState<String>,
    nowMillis: Long
    ) {
    // The body is built once as a ColumnScope lambda, so both branches below show the identical
    // WhatsAppSheetBody with the same recents, states and nowMillis.
    val sheetBody: @Composable ColumnScope.() -> Unit = {
        WhatsAppSheetBody(recents, phoneState, isTron, countryCodeState, messageState, nowMillis)
    }
    if (isTron) {
        // In Tron mode the body is framed by the console surface, which fills the sheet with 10.dp
        // horizontal and 6.dp vertical padding.
        TronConsoleSheetContent(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            sheetBody()
        }
    } else {
        // Without Tron, the body renders in this ColumnScope with no wrapper or extra padding.
        sheetBody()
    }
}

/** The dial codes offered as one-tap chips above the number field. */
private val POPULAR_COUNTRY_CODES: List<CountryCodeInfo> = CountryCodeHelper.allCountries.take(8)

/** Conversation starters offered under the message field; a tap puts the whole text in it. */
private val QUICK_MESSAGE_TEMPLATES = listOf(
    "Hi! Is this a good time to talk?",
    "Please call me back when you are free.",
    "Thank you for your time today.",
    "I am on my way.",
)

/** Accent of the selected row in the plain (non-Tron) country picker. */
private val celebPreviewAccent = Color(0xFF25D366)

/**
 * The recent numbers, newest first. A tap puts the number, its country code and its last message
 * back into the form (phoneState, countryCodeState and messageState); [nowMillis] is the current time in
 * milliseconds, against which each entry's age is shown.
 */
@Composable
private fun ColumnScope.WhatsAppSheetBody(
    recents: List<WhatsAppDirectRecentItem>,
    phoneState: MutableState<String>,
    isTron: Boolean,
    countryCodeState: MutableState<String>,
    messageState: MutableState<String>,
    nowMillis: Long,
) {
    recents.forEach { item ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    setPhoneText(phoneState, item.phone)
                    setCountryCodeText(countryCodeState, item.countryCode)
                    setMessageText(messageState, item.lastMessage)
                }
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("whatsapp_direct_recent"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${item.countryCode} ${item.phone}",
                    color = if (isTron) TronGold else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                )
                if (item.lastMessage.isNotBlank()) {
                    Text(
                        item.lastMessage,
                        color = if (isTron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
            }
            Text(
                android.text.format.DateUtils.getRelativeTimeSpanString(item.timestamp, nowMillis, android.text.format.DateUtils.MINUTE_IN_MILLIS).toString(),
                color = if (isTron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * WhatsApp Direct: opens a chat with any number in WhatsApp or WhatsApp Business without saving it
 * as a contact. The country code, number and message live in the state below; a chat that opened
 * is kept in the recent list (SharedPreferences "whatsapp_direct_prefs"), from which a tap fills
 * the form again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhatsAppDirectScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("whatsapp_direct_prefs", Context.MODE_PRIVATE) }
    val tron = WhoCallerThemeStyle.isTron()
    val focusManager = LocalFocusManager.current
    val countryCode = remember { mutableStateOf("+91") }
    val phone = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val countryQuery = remember { mutableStateOf("") }
    val showCountryPicker = remember { mutableStateOf(false) }
    val pickedCountry = remember { mutableStateOf<CountryCodeInfo?>(null) }
    val recents = remember(prefs) { mutableStateOf(loadRecentsFromPrefs(prefs)) }
    val selectedInfo = CountryCodeHelper.allCountries.firstOrNull { it.dialCode == countryCode.value }
        ?: CountryCodeHelper.allCountries.first()

    // A country picked in the sheet becomes the code the link is built with.
    LaunchedEffect(pickedCountry.value) { pickedCountry.value?.let { countryCode.value = it.dialCode } }
    // A code set elsewhere (a chip or a recent) clears the pick, so picking that country again takes effect.
    LaunchedEffect(countryCode.value) { if (pickedCountry.value?.dialCode != countryCode.value) pickedCountry.value = null }
    BackHandler { if (showCountryPicker.value) showCountryPicker.value = false else onBack() }

    Scaffold(
        containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.background,
        topBar = { WhatsAppDirectScreenContent(isDarkMode = tron, onBack = onBack) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            Card(Modifier.fillMaxWidth().padding(16.dp)) {
                PhoneNumberCard(
                    countryCode, tron, focusManager,
                    if (tron) TronGold else MaterialTheme.colorScheme.onSurface,
                    message, countryQuery, showCountryPicker, phone, selectedInfo,
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(
                    onClick = { launchWhatsApp(context, phone, countryCode, message, prefs, recents, false) },
                    modifier = Modifier.weight(1f).testTag("whatsapp_direct_open"),
                ) { Text("WhatsApp") }
                OutlinedButton(
                    onClick = { launchWhatsApp(context, phone, countryCode, message, prefs, recents, true) },
                    modifier = Modifier.weight(1f).testTag("whatsapp_direct_open_business"),
                ) { Text("WhatsApp Business") }
            }
            if (readRecentItems(recents).isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Recent chats", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    TextButton(onClick = { clearRecentsAction(prefs, recents) }) { Text("Clear") }
                }
                Column {
                    WhatsAppDirectSheetContent(tron, readRecentItems(recents), phone, countryCode, message, System.currentTimeMillis())
                }
            }
        }
    }

    if (showCountryPicker.value) {
        ModalBottomSheet(onDismissRequest = { showCountryPicker.value = false }) {
            val query = countryQuery.value.trim()
            val countries = CountryCodeHelper.allCountries.filter {
                query.isEmpty() || it.name.contains(query, ignoreCase = true) || it.dialCode.contains(query)
            }
            WhatsAppDirectScreenContent(
                countries, pickedCountry, tron, showCountryPicker, countryQuery,
                if (tron) TronGold else MaterialTheme.colorScheme.primary, this,
            )
        }
    }
}
