/*
 * Renders pieces of a WhatsApp direct-dial bottom sheet: a centered country label with a dropdown
 * arrow, a clear-recents action, and the sheet content. Every composable switches its styling or
 * wrapping on isTron, picking Tron theme values when it is true and MaterialTheme values
 * otherwise. WhatsAppDirectSheetContent builds one body lambda and shows it either inside
 * TronConsoleSheetContent or directly. The recents list lives in a MutableState, and
 * clearRecentsAction empties both that state and the stored copy.
 */
package com.example.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronConsoleSheetContent
import com.example.ui.components.TronIcon
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronGold
import com.example.util.CountryCodeInfo

// This excerpt holds part of the WhatsApp direct-dial screen: a country label row,
// a clear-recents action and the body of the bottom sheet. It uses these members
// declared elsewhere in the class:
//   ColumnScope.WhatsAppSheetBody(recents, firstState, isTron, secondState, thirdState, value)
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
        // The 18.dp arrow is tinted tronGold in Tron mode and onSurfaceVariant otherwise, so it
        // reads as a secondary hint next to the bold label.
        TronIcon(
            icon = Icons.Default.ArrowDropDown,
            contentDescription = "Select Country",
            modifier = Modifier.size(18.dp),
            tint = if (isTron) tronGold else MaterialTheme.colorScheme.onSurfaceVariant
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
    firstState: MutableState<String>,
    secondState: MutableState<String>,
    thirdState: MutableState<String>,
    value: Long
    ) {
    // The body is built once as a ColumnScope lambda, so both branches below show the identical
    // WhatsAppSheetBody with the same recents, states and value.
    val sheetBody: @Composable ColumnScope.() -> Unit = {
        WhatsAppSheetBody(recents, firstState, isTron, secondState, thirdState, value)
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
