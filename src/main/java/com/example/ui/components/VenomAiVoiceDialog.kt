/*
 * Supplies the VENOM voice console with a colour set and a text cleaner for speech output.
 * venomConsolePalette chooses between the tron theme tokens and a fixed set of literal colours,
 * based on WhoCallerThemeStyle.isTron(). cleanForSpeech removes symbol code points, markdown marks
 * and extra whitespace from text.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronAmberBright
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronRed
import com.example.ui.theme.tronSurface
import com.example.ui.theme.tronSurfaceVariant
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextBody
import com.example.ui.theme.tronTextSecondary

private const val FALLBACK_LOCALE = "en-IN"
/**
 * Two pi as a Float, one full turn in radians.
 */
private const val VENOM_TWO_PI = 6.2831855f
/**
 * Six seconds in milliseconds, kept as a Long.
 */
private const val VENOM_ENGINE_READY_TIMEOUT_MS = 6000L
/**
 * The sample mixes a name, a phone number and an amount written in words, so one spoken line
 * covers each kind of text.
 */
private const val VENOM_VOICE_PREVIEW =
    "Hello, I am your voice helper. Meera Kapoor is calling on 9000012345, and the total is one lakh twenty-five thousand rupees."

/**
 * Colours used by the VENOM voice console.
 *
 * @property panelSurface Panel background.
 * @property panelVariant Secondary surface tint.
 * @property gold Primary accent.
 * @property goldBright Brighter accent.
 * @property red Warning accent.
 * @property textPrimary Primary text.
 * @property textBody Body text.
 * @property textSecondary Muted text.
 * @property amberGlow Amber emphasis colour.
 */
private data class VenomPalette(
    val panelSurface: Color,
    val panelVariant: Color,
    val gold: Color,
    val goldBright: Color,
    val red: Color,
    val textPrimary: Color,
    val textBody: Color,
    val textSecondary: Color,
    val amberGlow: Color
)

/** Resolves the active VENOM console colors from the global WhoCallerTheme style. */
@Composable
private fun venomConsolePalette(): VenomPalette {
    /**
     * The flag is read on every call and nothing is cached here; both branches fill all nine
     * fields.
     */
    return if (WhoCallerThemeStyle.isTron()) {
        VenomPalette(
            panelSurface = tronSurface,
            panelVariant = tronSurfaceVariant,
            gold = tronGold,
            goldBright = tronGoldBright,
            red = tronRed,
            textPrimary = tronText,
            textBody = tronTextBody,
            textSecondary = tronTextSecondary,
            amberGlow = tronAmberBright
        )
    } else {
        // Fixed ARGB literals, all fully opaque through the 0xFF prefix, used whatever the theme
        // tokens hold.
        VenomPalette(
            panelSurface = Color(0xFF030712),
            panelVariant = Color(0xFF050914),
            gold = Color(0xFF00F5FF),
            goldBright = Color(0xFF6FF6FF),
            red = Color(0xFFFF007A),
            textPrimary = Color.White,
            textBody = Color(0xFFE2E8F0),
            textSecondary = Color(0xFF94A3B8),
            amberGlow = Color(0xFFFBBF24)
        )
    }
}

/** Strips emoji / symbols / markdown so TTS doesn't read them out loud. */
private fun cleanForSpeech(raw: String): String {
    // Removals run before the whitespace collapse so the gaps they leave merge. For example, "*Hi*
    // 📞 there" loses the phone symbol and then the asterisks, and its run of spaces becomes one,
    // giving "Hi there".
    return raw
        .replace(Regex("[\\p{So}\\p{Cn}\\p{Cs}\\p{Co}]"), "") // emoji & symbol codepoints
        .replace(Regex("[*#_`~]"), "")                        // markdown marks
        .replace("⚡", "").replace("🛡️", "").replace("📞", "")
        .replace("🎙️", "").replace("💬", "").replace("🔊", "")
        .replace(Regex("\\s+"), " ").trim()
}
