/*
 * The app's theme as the user stored it: the look (theme mode, which Settings' "Call screen look"
 * also sets) and the custom colours, read from UserPreferencesRepository. Screens outside the
 * main window, such as the call screen, wrap themselves in it to look as the main window does.
 */
package com.example.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.example.data.repository.UserPreferencesRepository

@Composable
fun StoredLookTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { UserPreferencesRepository(context.applicationContext) }
    val look by prefs.themeMode.collectAsState(initial = remember { prefs.themeModeSync() })
    val (primary, secondary) = chosenCustomColors(prefs)
    WhoCallerTheme(themeMode = look, customPrimary = primary, customSecondary = secondary, content = content)
}

/**
 * The custom colours that setCustomColors stored, or two blanks while none were chosen: before a
 * choice the flows answer default colours, which would tint every look but Tron.
 */
@Composable
fun chosenCustomColors(prefs: UserPreferencesRepository): Pair<String, String> {
    val primary by prefs.customPrimaryColorHex.collectAsState(initial = "")
    val secondary by prefs.customSecondaryColorHex.collectAsState(initial = "")
    return if (prefs.sharedPrefs.contains("custom_primary_color_hex")) primary to secondary else "" to ""
}
