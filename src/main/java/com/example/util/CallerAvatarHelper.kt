/*
 * Derives avatar colors and initials for a caller from its name or number text. Brand senders
 * recognised by CallerBrandBadge take priority everywhere: they get a fixed brand color, and their
 * short label becomes the initials. Other callers are hashed into a fixed palette, so the same
 * trimmed text always yields the same color. The theme flags pick the container, initials and
 * border colors, with cyberpunk winning over gold, gold over dark, and light as the fallback.
 */
package com.example.util

import androidx.compose.ui.graphics.Color
import com.example.ui.theme.BlueLight
import com.example.ui.theme.BusinessTeal
import com.example.ui.theme.CrmGreen
import com.example.ui.theme.IndigoLight
import com.example.ui.theme.OrangeLight
import com.example.ui.theme.PinkLight
import com.example.ui.theme.TextSecondaryLight

object CallerAvatarHelper {
    /**
     * Six neon accents for the cyberpunk theme, indexed by the palette slot modulo six.
     */
    private val CYBERPUNK_NEONS = listOf(
        Color(0xFF00F0FF), // Neon Cyan
        Color(0xFFFF0055), // Neon Pink
        Color(0xFFFFE600), // Neon Yellow
        Color(0xFF00FF66), // Neon Green
        Color(0xFFBD00FF), // Neon Purple
        Color(0xFFFF7700)  // Neon Orange
    )

    /**
     * Ten slots with some colors repeated, so distinct hashes can share a color; the slot count is
     * the modulus for every hash below.
     */
    private val AVATAR_COLORS = listOf(
        BlueLight,
        BusinessTeal,
        IndigoLight,
        OrangeLight,
        CrmGreen,
        PinkLight,
        IndigoLight,
        BlueLight,
        OrangeLight,
        TextSecondaryLight
    )

    fun getThemedAvatarStyle(
        nameOrPhone: String,
        isCyberpunk: Boolean,
        isGold: Boolean,
        isDark: Boolean = false
    ): ThemedAvatarStyle {
        // Bank/brand senders get their brand color before any contact
        // hashing.
        getBrandBadge(nameOrPhone)?.let { (_, color) ->
            return when {
                isCyberpunk -> ThemedAvatarStyle(
                    backgroundColor = Color(0xFF0B101E),
                    contentColor = color,
                    borderColor = color.copy(alpha = 0.85f)
                )
                // Gold replaces the brand color with the same gold styling every caller gets; only
                // the border alpha differs from the non-brand case.
                isGold -> ThemedAvatarStyle(
                    backgroundColor = Color(0xFF141419),
                    contentColor = Color(0xFFFFD700),
                    borderColor = Color(0xFFD4AF37).copy(alpha = 0.70f)
                )
                isDark -> ThemedAvatarStyle(
                    backgroundColor = Color(0xFF242428),
                    contentColor = color,
                    borderColor = color.copy(alpha = 0.5f)
                )
                else -> ThemedAvatarStyle(
                    backgroundColor = color.copy(alpha = 0.12f),
                    contentColor = color,
                    borderColor = color.copy(alpha = 0.35f)
                )
            }
        }
        
        val cleanKey = nameOrPhone.trim()
        // floorMod keeps the slot in 0..9 even when hashCode is negative, and blank text maps to
        // slot 0. Example: "Bob" hashes to 66965, giving slot 5.
        val hashCode = if (cleanKey.isBlank()) 0 else Math.floorMod(cleanKey.hashCode(), AVATAR_COLORS.size)

        return when {
            isCyberpunk -> {
                // The 0..9 slot is folded onto six neons, so slots 6 to 9 reuse neons 0 to 3;
                // "Bob" at slot 5 gets the sixth neon.
                val neonColor = CYBERPUNK_NEONS[hashCode % CYBERPUNK_NEONS.size]
                ThemedAvatarStyle(
                    backgroundColor = Color(0xFF0A0F1D),
                    contentColor = neonColor,
                    borderColor = neonColor.copy(alpha = 0.8f)
                )
            }
            isGold -> {
                ThemedAvatarStyle(
                    backgroundColor = Color(0xFF141419),
                    contentColor = Color(0xFFFFD700), // Gold
                    borderColor = Color(0xFFD4AF37).copy(alpha = 0.65f)
                )
            }
            // Dark and light pick the same palette slot, so a caller keeps its hue when the theme
            // changes; only the container and border differ.
            isDark -> {
                val baseColor = AVATAR_COLORS[hashCode % AVATAR_COLORS.size]
                ThemedAvatarStyle(
                    backgroundColor = Color(0xFF22242B),
                    contentColor = baseColor,
                    borderColor = Color(0xFF323642)
                )
            }
            else -> { // Light
                val baseColor = AVATAR_COLORS[hashCode % AVATAR_COLORS.size]
                ThemedAvatarStyle(
                    backgroundColor = baseColor.copy(alpha = 0.14f),
                    contentColor = baseColor,
                    borderColor = baseColor.copy(alpha = 0.35f)
                )
            }
        }
    }

    /**
     * Returns the same base color that the dark and light styles use: the brand color first, then
     * the hashed slot, with slot 0 for blank text.
     */
    fun getAvatarColor(nameOrPhone: String): Color {
        getBrandBadge(nameOrPhone)?.let { return it.second }
        val cleanKey = nameOrPhone.trim()
        if (cleanKey.isBlank()) return AVATAR_COLORS[0]
        val hashCode = cleanKey.hashCode()
        val index = Math.floorMod(hashCode, AVATAR_COLORS.size)
        return AVATAR_COLORS[index]
    }

    fun getInitials(nameOrPhone: String): String {
        getBrandBadge(nameOrPhone)?.let { (label, _) ->
            // Brand labels longer than four letters are cut to two.
            return if (label.length <= 4) label else label.take(2)
        }
        val trimmed = nameOrPhone.trim()
        
        // Text without any letter, placeholders and number-shaped strings
        // identify no one.
        if (trimmed.none { it.isLetter() } || trimmed.isBlank() ||
            trimmed.equals("Unknown", true) || trimmed.equals("Unknown Caller", true) ||
            trimmed.equals("Unknown Number", true) ||
            trimmed.matches(Regex("^[.\\-_,;+0-9\\s]+$"))) {
            return "?"
        }

        // Only words containing a letter count, so "John 42 Smith" gives JS. The letter taken is
        // the first letter in each word, not its first character, so "(ann) lee" gives AL; words
        // after the second are ignored.
        val parts = trimmed.split(Regex("\\s+")).filter { part -> part.any { it.isLetter() } }
        if (parts.size >= 2) {
            val first = parts[0].firstOrNull { it.isLetter() }?.uppercaseChar() ?: ' '
            val last = parts[1].firstOrNull { it.isLetter() }?.uppercaseChar() ?: ' '
            return if (first != ' ' && last != ' ') "$first$last" else if (first != ' ') first.toString() else "?"
        } else if (parts.isNotEmpty()) {
            val first = parts[0].firstOrNull { it.isLetter() }?.uppercaseChar() ?: ' '
            return if (first != ' ') first.toString() else "?"
        }
        return "?"
    }

    fun getBrandBadge(sender: String): Pair<String, Color>? {
        // Returns null for any text CallerBrandBadge does not recognise. The when below covers
        // every Brand, so a new brand needs a color here.
        val brand = CallerBrandBadge.brandFor(sender) ?: return null
        val color = when (brand) {
            CallerBrandBadge.Brand.HDFC -> Color(0xFF004C8F)
            CallerBrandBadge.Brand.ICICI -> Color(0xFFB02A30)
            CallerBrandBadge.Brand.SBI -> Color(0xFF280071)
            CallerBrandBadge.Brand.KOTAK -> Color(0xFFED1C24)
            CallerBrandBadge.Brand.AXIS -> Color(0xFF97144D)
            CallerBrandBadge.Brand.JIO -> Color(0xFF0F3E99)
            CallerBrandBadge.Brand.AIRTEL -> Color(0xFFEA1D25)
            CallerBrandBadge.Brand.VI -> Color(0xFFE60000)
            CallerBrandBadge.Brand.ZOMATO -> Color(0xFFCB202D)
            CallerBrandBadge.Brand.SWIGGY -> Color(0xFFFC8019)
            CallerBrandBadge.Brand.AMAZON -> Color(0xFFFF9900)
            CallerBrandBadge.Brand.FLIPKART -> Color(0xFF2874F0)
            CallerBrandBadge.Brand.GOOGLE -> Color(0xFF4285F4)
            CallerBrandBadge.Brand.UBER -> Color(0xFF000000)
            CallerBrandBadge.Brand.OLA -> Color(0xFF7CB342)
            CallerBrandBadge.Brand.PAYTM -> Color(0xFF00B9F5)
            CallerBrandBadge.Brand.PHONEPE -> Color(0xFF5F259F)
            CallerBrandBadge.Brand.CRED -> Color(0xFF1C1C1C)
            CallerBrandBadge.Brand.AADHAAR -> Color(0xFFE65100)
            CallerBrandBadge.Brand.TRAI -> Color(0xFF0D9488)
        }
        return Pair(brand.label, color)
    }

}
