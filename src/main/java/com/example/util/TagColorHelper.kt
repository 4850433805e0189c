/*
 * Keeps per-tag color overrides and turns a tag name into the background, text and border colors
 * of a chip. A saved override lives in three places: a SharedPreferences file that persists it, a
 * byte-bounded in-memory cache written on the calling thread, and a Compose snapshot map plus a
 * version counter that are only changed on the main thread, so composables that read them
 * recompose. init loads the file once into the cache and the map, while set and remove update the
 * cache, post to the main thread and then persist. The color getters normalize the name with
 * cleanTag and upper-casing, prefer an override, and otherwise pick a scheme from keyword rules or
 * from a hash of the name.
 */
package com.example.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import java.util.Locale
import kotlin.math.abs

/**
 * A singleton, so the cache, the observable map and the counter are shared by every caller in the
 * process.
 */
object TagColorHelper {
    /**
     * Byte budget given to the color cache, 256 KiB, measured with the estimator below.
     */
    private const val TAG_COLOR_CACHE_BYTES = 256 * 1024L

    /**
     * Volatile so a thread calling init sees a flag set by another thread. It is set only after a
     * load that did not throw.
     */
    @Volatile
    private var isInitialized = false

    /**
     * Each entry counts two bytes per character of key plus value, plus a fixed 64 bytes. For the
     * key VIP and the value #10B981 that is (3 + 7) * 2 + 64 = 84 bytes against the budget.
     */
    private val memoryColorCache =
        ByteBoundedLruCache<String, String>(
            maxBytes = TAG_COLOR_CACHE_BYTES,
            sizeOf = { key, value -> (key.length + value.length).toLong() * Char.SIZE_BYTES + 64L }
        )
    /**
     * Keys are normalized upper-case tag names and values are hex strings as given. It is written
     * only inside publishOnMainThread blocks, so Compose readers see changes on the main thread.
     */
    val observableTagColors = mutableStateMapOf<String, String>()
    
    // Global reactive counter that makes Compose readers recompose when tag colors change
    var globalColorVersion by mutableIntStateOf(0)

    /**
     * Handler bound to the main looper, used to hand map and counter updates to the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun publishOnMainThread(block: () -> Unit) {
        // On the main thread the block runs at once, so a call from UI code has updated the state
        // before it returns. From any other thread the block is queued and runs later, which is
        // why the getters also consult the cache.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * Curated custom color palettes database with dynamic backgrounds and contrast text colors for Light/Dark modes.
     */
    val curatedPalette = listOf(
        TagColorOption("emerald", "Emerald Green", "#10B981", 0xFFE6F7ED, 0xFF065F46, 0xFF064E3B, 0xFF6EE7B7),
        TagColorOption("blue", "Ocean Blue", "#2563EB", 0xFFEBF5FF, 0xFF1E40AF, 0xFF172554, 0xFF93C5FD),
        TagColorOption("amber", "Sunset Amber", "#F59E0B", 0xFFFEF3C7, 0xFF92400E, 0xFF451A03, 0xFFFCD34D),
        TagColorOption("coral", "Crimson Coral", "#EF4444", 0xFFFEE2E2, 0xFF991B1B, 0xFF450A0A, 0xFFFCA5A5),
        TagColorOption("purple", "Royal Purple", "#8B5CF6", 0xFFF3E8FF, 0xFF5B21B6, 0xFF2E1065, 0xFFC4B5FD),
        TagColorOption("teal", "Teal Cyan", "#06B6D4", 0xFFCFFAFE, 0xFF155E75, 0xFF083344, 0xFF67E8F9),
        TagColorOption("pink", "Rose Pink", "#EC4899", 0xFFFCE7F3, 0xFF9D174D, 0xFF500724, 0xFFF472B6),
        TagColorOption("indigo", "Deep Indigo", "#6366F1", 0xFFEEF2FF, 0xFF3730A3, 0xFF1E1B4B, 0xFFA5B4FC),
        TagColorOption("pine", "Forest Pine", "#059669", 0xFFD1FAE5, 0xFF065F46, 0xFF022C22, 0xFF34D399),
        TagColorOption("gold", "Golden Bronze", "#D97706", 0xFFFFFBEB, 0xFF78350F, 0xFF351603, 0xFFFDE68A),
        TagColorOption("violet", "Neon Violet", "#7C3AED", 0xFFEDE9FE, 0xFF5B21B6, 0xFF2E1065, 0xFFA78BFA),
        TagColorOption("slate", "Dark Slate", "#475569", 0xFFF1F5F9, 0xFF1E293B, 0xFF0F172A, 0xFF94A3B8)
    )

    /**
     * Reads all saved custom colors in one batch using standard SharedPreferences.
     */
    private fun savedColors(context: Context): Map<String, String> {
        // Keeps only String values that are not blank, and upper-cases keys with Locale.US so they
        // match the normalized names used elsewhere. If two stored keys differ only in case, toMap
        // keeps the one met last.
        return context.applicationContext.getSharedPreferences("whocaller_tag_colors_prefs", Context.MODE_PRIVATE)
            .all
            .mapNotNull { (key, value) -> (value as? String)?.takeIf { it.isNotBlank() }?.let { key.uppercase(Locale.US) to it } }
            .toMap()
    }

    /**
     * One-time load of the saved colors into the memory cache and the observable map.
     */
    fun init(context: Context) {
        // The flag only skips repeat calls after a success. A load that throws leaves it false, so
        // the next call tries again.
        if (isInitialized) return
        try {
            val colors = savedColors(context)
            // The cache is filled on the calling thread before the flag is set and before the
            // posted block runs, so getters can find loaded colors while the observable map is
            // still empty.
            colors.forEach { (tag, hexColor) ->
                memoryColorCache.set(tag, hexColor)
            }
            isInitialized = true
            publishOnMainThread {
                colors.forEach { (tag, hexColor) -> observableTagColors[tag] = hexColor }
                // Bumping the counter once after filling the map makes each reader recompose a
                // single time for the whole batch.
                globalColorVersion++
            }
        } catch (e: Exception) {
            // Errors while reading preferences are logged and swallowed, and the helper keeps
            // working with whatever is in memory.
            SafeLog.w("TagColorHelper", "Something in this part did not work", e)
        }
    }

    /**
     * Set or update a custom tag color in both instant cache and SharedPreferences.
     */
    fun setCustomTagColor(context: Context, tagName: String, colorHex: String) {
        // Stores names in the same form the getters look them up: " tag: vip " becomes VIP.
        val cleanName = cleanTag(tagName).uppercase(Locale.US)
        // A name that cleans to nothing, such as "#" or "Tag:", stores nothing.
        if (cleanName.isBlank()) return
        
        // Optimistic instant memory updates
        memoryColorCache.set(cleanName, colorHex)
        
        // Tell Compose observers to instantly re-read to cascade UI recomposition
        publishOnMainThread {
            // Writing the entry and bumping the counter in one block lets observers see both in
            // the same main-thread turn.
            observableTagColors[cleanName] = colorHex
            globalColorVersion++
        }
        
        // colorHex is stored as given, with no check. A string that does not parse is still saved
        // and later renders with the fallback in buildCustomColorScheme. apply writes
        // asynchronously, so memory already holds the new value while the file write is pending.
        try {
            context.applicationContext.getSharedPreferences("whocaller_tag_colors_prefs", Context.MODE_PRIVATE)
                .edit().putString(cleanName, colorHex).apply()
        } catch (e: Exception) {
            // A failed write is only logged. The color then lasts in memory for this process but
            // is not reloaded by init.
            SafeLog.w("TagColorHelper", "Something in this part did not work", e)
        }
    }

    /**
     * Get custom tag color synchronous read from reactive storage (so it triggers compose recompositions!)
     */
    fun getCustomTagColor(tagName: String): String? {
        // Read globalColorVersion state to register reactivity observer!
        val currentVersion = globalColorVersion
        
        // Same normalization as setCustomTagColor, so "#vip" and "Tag: VIP" read the same entry.
        val cleanName = cleanTag(tagName).uppercase(Locale.US)
        // The observable map is tried first so that Compose tracks the read. The cache covers the
        // gap in which a set made on a background thread has not yet reached the main thread.
        // Returns null when neither store holds the name.
        return observableTagColors[cleanName] ?: memoryColorCache.get(cleanName)
    }

    /**
     * Lists all saved tag overrides as a map of TagName -> HexColor
     */
    fun getAllCustomColors(context: Context): Map<String, String> {
        // Loads the file first if that has not yet happened, so saved colors are in the cache
        // before the snapshot is taken.
        init(context)
        // Merges disk and memory. Cache entries are put second and win for the same tag, so a
        // color set moments ago appears even while its apply write is pending.
        return buildMap {
            savedColors(context).forEach { (tag, color) -> put(tag, color) }
            memoryColorCache.snapshot().forEach { (tag, color) -> put(tag, color) }
        }
    }

    /**
     * Remove custom coloring overriding for a tag.
     */
    fun removeCustomTagColor(context: Context, tagName: String) {
        // Uses the same normalized key as setCustomTagColor, so it removes the entry that was
        // written there.
        val cleanName = cleanTag(tagName).uppercase(Locale.US)
        
        // Instant erasure
        memoryColorCache.remove(cleanName)
        // Removal is published like a set, and the counter bump makes chips fall back to their
        // keyword or hash colors.
        publishOnMainThread {
            observableTagColors.remove(cleanName)
            globalColorVersion++
        }
        
        try {
            // The key is removed asynchronously through apply. A failure is only logged, and the
            // saved color then comes back from disk on the next init in a new process.
            context.applicationContext.getSharedPreferences("whocaller_tag_colors_prefs", Context.MODE_PRIVATE)
                .edit().remove(cleanName).apply()
        } catch (e: Exception) {
            SafeLog.w("TagColorHelper", "Something in this part did not work", e)
        }
    }

    /**
     * Helper to render a dynamic high-contrast scheme from custom hex code.
     */
    private fun buildCustomColorScheme(hex: String, isDarkTheme: Boolean): TagColorScheme {
        val mainColor = try {
            // parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws for other input.
            Color(android.graphics.Color.parseColor(hex))
        } catch (e: Exception) {
            // Any parse failure falls back to the same color as the emerald palette entry, so a
            // bad saved string still renders.
            Color(0xFF10B981) // Emerald fallback
        }
        
        // If one of the curated standard tags, return their pre-calculated contrast pairs
        val curated = curatedPalette.find { it.hex.equals(hex, ignoreCase = true) }
        // The curated match compares the raw hex string, ignoring case. "#2563eb" matches the blue
        // entry and gets its precomputed light or dark pair. The same color written as "#FF2563EB"
        // matches nothing and takes the tint branch. For the tint branch, "#FF0000" in dark mode
        // gives that red at 22% alpha behind solid red text.
        return if (curated != null) {
            TagColorScheme(
                bgColor = Color(if (isDarkTheme) curated.darkBg else curated.lightBg),
                textColor = Color(if (isDarkTheme) curated.darkText else curated.lightText),
                borderColor = mainColor.copy(alpha = if (isDarkTheme) 0.6f else 0.45f)
            )
        } else {
            // Otherwise, calculate translucent tints based on theme brightness:
            // Light Mode: 14% background, solid main text, 45% border
            // Dark Mode: 22% background, solid main text, 60% border
            TagColorScheme(
                bgColor = if (isDarkTheme) mainColor.copy(alpha = 0.22f) else mainColor.copy(alpha = 0.14f),
                textColor = mainColor,
                borderColor = if (isDarkTheme) mainColor.copy(alpha = 0.6f) else mainColor.copy(alpha = 0.45f)
            )
        }
    }

    // A single clean tag name by removing dynamic labels and structural markers.
    fun cleanTag(rawTag: String?): String {
        // Null, empty and whitespace-only input all return an empty string, which the getters
        // treat as the blank-tag case.
        if (rawTag.isNullOrBlank()) return ""
        // At most one prefix is stripped, tested in order. " Tag: #vip " trims to "Tag: #vip",
        // loses "Tag:" to become "#vip", then loses the hash to become "vip". Case is kept, and
        // callers upper-case the result.
        var clean = rawTag.trim()
        
        // Strip out common labels and markers
        if (clean.startsWith("Tag:", ignoreCase = true)) clean = clean.substring(4).trim()
        else if (clean.startsWith("Tag :", ignoreCase = true)) clean = clean.substring(5).trim()
        else if (clean.startsWith("tag-", ignoreCase = true)) clean = clean.substring(4).trim()
        
        // Trim leading hashes and excess whitespace
        return clean.trimStart('#').trim()
    }

    /**
     * Gets a themed TagColorScheme for a specific tag, respecting Cyberpunk and Gold modes.
     * If a custom color has been defined for this tag, it overrides all preset themes.
     */
    fun getThemedTagColors(
        tagName: String,
        isCyberpunk: Boolean,
        isGold: Boolean,
        isDarkTheme: Boolean = false
    ): TagColorScheme {
        // Read globalColorVersion state to register reactivity observer
        globalColorVersion
        // Normalized here on its own. getTagColors normalizes tagName again when the default rules
        // are reached.
        val cleanName = cleanTag(tagName).uppercase(Locale.US)

        // An override beats every theme. A tag with a saved color looks the same in cyberpunk,
        // gold and default modes and changes only between light and dark.
        val customHex = observableTagColors[cleanName] ?: memoryColorCache.get(cleanName)
        if (!customHex.isNullOrBlank()) return buildCustomColorScheme(customHex, isDarkTheme)

        // Cyberpunk and gold schemes ignore isDarkTheme. Only custom colors and the default rules
        // react to it.
        if (isCyberpunk) {
            if (cleanName.isBlank()) {
                // Blank names get a scheme of their own here and never reach the keyword tests or
                // the hash palette.
                return TagColorScheme(
                    bgColor = Color(0xFF0C101D),
                    textColor = Color(0xFF00F0FF).copy(alpha = 0.7f),
                    borderColor = Color(0xFF00F0FF).copy(alpha = 0.3f)
                )
            }

            // Keyword groups are tested in order and the first match wins, so a substring in an
            // earlier group hides later ones: "SPAM_WORK" gets the spam scheme.
            val isSpam = cleanName.contains("SPAM") || cleanName.contains("SCAM") || cleanName.contains("FRAUD") ||
                         cleanName.contains("TELEMARKETER") || cleanName.contains("ROBO") || cleanName.contains("BLOCK")
            if (isSpam) {
                return TagColorScheme(Color(0xFF260010), Color(0xFFFF0055), Color(0xFFFF0055).copy(alpha = 0.8f))
            }

            // "HOMEWORK" contains both HOME and WORK and lands here, because business is tested
            // before family.
            val isBusiness = cleanName.contains("BUSINESS") || cleanName.contains("WORK") || cleanName.contains("OFFICE") ||
                             cleanName.contains("CLIENT") || cleanName.contains("CORP") || cleanName.contains("COMPANY")
            if (isBusiness) {
                return TagColorScheme(Color(0xFF021B24), Color(0xFF00F0FF), Color(0xFF00F0FF).copy(alpha = 0.8f))
            }

            val isFamily = cleanName.contains("FAMILY") || cleanName.contains("HOME") || cleanName.contains("PERSONAL") ||
                           cleanName.contains("FRIEND") || cleanName.contains("RELATIVE") || cleanName.contains("PARENT")
            if (isFamily) {
                return TagColorScheme(Color(0xFF022410), Color(0xFF00FF66), Color(0xFF00FF66).copy(alpha = 0.8f))
            }

            val isVIP = cleanName.contains("VIP") || cleanName.contains("PRIORITY") || cleanName.contains("IMPORTANT") ||
                        cleanName.contains("URGENT") || cleanName.contains("SPECIAL") || cleanName.contains("EXECUTIVE")
            if (isVIP) {
                return TagColorScheme(Color(0xFF1B052B), Color(0xFFBD00FF), Color(0xFFBD00FF).copy(alpha = 0.8f))
            }

            val isCommercial = cleanName.contains("SALES") || cleanName.contains("LEAD") || cleanName.contains("PROSPECT") ||
                              cleanName.contains("DEAL") || cleanName.contains("ORDER") || cleanName.contains("QUOTE")
            if (isCommercial) {
                return TagColorScheme(Color(0xFF262000), Color(0xFFFFE600), Color(0xFFFFE600).copy(alpha = 0.8f))
            }

            // Names that match no keyword get one of five schemes chosen by the name's hash.
            val palette = listOf(
                TagColorScheme(Color(0xFF021B24), Color(0xFF00F0FF), Color(0xFF00F0FF).copy(alpha = 0.7f)),
                TagColorScheme(Color(0xFF262000), Color(0xFFFFE600), Color(0xFFFFE600).copy(alpha = 0.7f)),
                TagColorScheme(Color(0xFF1B052B), Color(0xFFBD00FF), Color(0xFFBD00FF).copy(alpha = 0.7f)),
                TagColorScheme(Color(0xFF022410), Color(0xFF00FF66), Color(0xFF00FF66).copy(alpha = 0.7f)),
                TagColorScheme(Color(0xFF2B1002), Color(0xFFFF7700), Color(0xFFFF7700).copy(alpha = 0.7f))
            )
            // String.hashCode is fixed for a given string, so the choice is stable across runs.
            // The name "A" hashes to 65, and 65 % 5 = 0 picks the first scheme.
            return palette[abs(cleanName.hashCode() % palette.size)]
        }

        // Gold mode has two outcomes: one scheme for the spam keywords and one for everything
        // else. Blank names have no separate case here and take the second.
        if (isGold) {
            val isSpam = cleanName.contains("SPAM") || cleanName.contains("SCAM") || cleanName.contains("FRAUD") ||
                         cleanName.contains("TELEMARKETER") || cleanName.contains("ROBO") || cleanName.contains("BLOCK")
            if (isSpam) {
                return TagColorScheme(Color(0xFF26050C), Color(0xFFE0115F), Color(0xFFE0115F).copy(alpha = 0.7f))
            }
            return TagColorScheme(Color(0xFF161512), Color(0xFFFFD700), Color(0xFFD4AF37).copy(alpha = 0.6f))
        }

        // With neither theme flag set, the original name is passed on, and getTagColors repeats
        // the override check before applying the default rules.
        return getTagColors(tagName, isDarkTheme)
    }

    /**
     * Helper to get a consistent dynamic theme-aware color scheme for a given tagName in light/dark modes.
     * If a custom color has been defined for this tag, it overrides all preset themes.
     * @param isDarkTheme True if system/app is in dark mode
     */
    fun getTagColors(tagName: String, isDarkTheme: Boolean = false): TagColorScheme {
        // Read globalColorVersion state to register reactivity observer
        globalColorVersion
        // Reading the counter above makes a composable that calls this recompose after any set,
        // remove or init, even when this tag's own override did not change.
        val cleanName = cleanTag(tagName).uppercase(Locale.US)

        // Same lookup order as getCustomTagColor: the observable map, then the cache. A blank
        // stored value is skipped, and the tag falls through to the rules below.
        val customHex = observableTagColors[cleanName] ?: memoryColorCache.get(cleanName)
        if (!customHex.isNullOrBlank()) return buildCustomColorScheme(customHex, isDarkTheme)

        // Blank names get a fixed scheme of their own rather than a keyword or hashed one.
        if (cleanName.isBlank()) {
            val bg = if (isDarkTheme) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
            val text = if (isDarkTheme) Color(0xFF8E8E93) else Color(0xFF636366)
            val border = if (isDarkTheme) Color(0xFF3A3A3C) else Color(0xFFE5E5EA)
            return TagColorScheme(bg, text, border)
        }

        // 1. Spam / Warning (Red)
        val isSpam = cleanName.contains("SPAM") || cleanName.contains("SCAM") || cleanName.contains("FRAUD") ||
                     cleanName.contains("TELEMARKETER") || cleanName.contains("ROBO") || cleanName.contains("BLOCK")
        // The first five groups use the same keyword lists in the same order as cyberpunk mode, so
        // a tag falls into the same group in both modes.
        if (isSpam) {
            val bg = if (isDarkTheme) Color(0xFF3D1414) else Color(0xFFFFEBEE)
            val text = if (isDarkTheme) Color(0xFFFF6B6B) else Color(0xFFC62828)
            val border = if (isDarkTheme) Color(0xFF5C1D1D) else Color(0xFFFFCDD2)
            return TagColorScheme(bg, text, border)
        }

        // 2. Business / Work (Blue)
        val isBusiness = cleanName.contains("BUSINESS") || cleanName.contains("WORK") || cleanName.contains("OFFICE") ||
                         cleanName.contains("CLIENT") || cleanName.contains("CORP") || cleanName.contains("COMPANY")
        if (isBusiness) {
            val bg = if (isDarkTheme) Color(0xFF102847) else Color(0xFFE3F2FD)
            val text = if (isDarkTheme) Color(0xFF64B5F6) else Color(0xFF1565C0)
            val border = if (isDarkTheme) Color(0xFF1A3D68) else Color(0xFFBBDEFB)
            return TagColorScheme(bg, text, border)
        }

        // 3. Family / Personal (Green)
        val isPersonal = cleanName.contains("FAMILY") || cleanName.contains("HOME") || cleanName.contains("PERSONAL") ||
                         cleanName.contains("FRIEND") || cleanName.contains("RELATIVE") || cleanName.contains("PARENT")
        if (isPersonal) {
            val bg = if (isDarkTheme) Color(0xFF11331B) else Color(0xFFE8F5E9)
            val text = if (isDarkTheme) Color(0xFF81C784) else Color(0xFF2E7D32)
            val border = if (isDarkTheme) Color(0xFF1B4D29) else Color(0xFFC8E6C9)
            return TagColorScheme(bg, text, border)
        }

        // 4. VIP / Important (Purple)
        val isVIP = cleanName.contains("VIP") || cleanName.contains("PRIORITY") || cleanName.contains("IMPORTANT") ||
                    cleanName.contains("URGENT") || cleanName.contains("SPECIAL") || cleanName.contains("EXECUTIVE")
        if (isVIP) {
            val bg = if (isDarkTheme) Color(0xFF2C1338) else Color(0xFFF3E5F5)
            val text = if (isDarkTheme) Color(0xFFBA68C8) else Color(0xFF6A1B9A)
            val border = if (isDarkTheme) Color(0xFF451F56) else Color(0xFFE1BEE7)
            return TagColorScheme(bg, text, border)
        }

        // 5. Sales / Leads (Orange)
        val isSales = cleanName.contains("SALES") || cleanName.contains("LEAD") || cleanName.contains("PROSPECT") ||
                      cleanName.contains("DEAL") || cleanName.contains("ORDER") || cleanName.contains("QUOTE")
        // ORDER is listed both here and in the delivery group. This group is tested first, so
        // ORDER tags take these colors unless an earlier group matched.
        if (isSales) {
            val bg = if (isDarkTheme) Color(0xFF38230D) else Color(0xFFFFF3E0)
            val text = if (isDarkTheme) Color(0xFFFFB74D) else Color(0xFFE65100)
            val border = if (isDarkTheme) Color(0xFF563615) else Color(0xFFFFE0B2)
            return TagColorScheme(bg, text, border)
        }

        // 6. Delivery / Logistics (Teal)
        val isDelivery = cleanName.contains("DELIVERY") || cleanName.contains("COURIER") || cleanName.contains("LOGISTICS") ||
                         cleanName.contains("SHIP") || cleanName.contains("ORDER") || cleanName.contains("AMAZON") || cleanName.contains("FLIPKART")
        // AMAZON, COURIER and SHIP reach this group. ORDER never does, because the sales group
        // above has already matched it.
        if (isDelivery) {
            val bg = if (isDarkTheme) Color(0xFF0F3030) else Color(0xFFE0F2F1)
            val text = if (isDarkTheme) Color(0xFF4DB6AC) else Color(0xFF00695C)
            val border = if (isDarkTheme) Color(0xFF1B4A4A) else Color(0xFFB2DFDB)
            return TagColorScheme(bg, text, border)
        }

        // 7. Finance / Bills (Indigo)
        val isFinance = cleanName.contains("BANK") || cleanName.contains("FINANCE") || cleanName.contains("BILL") ||
                        cleanName.contains("TAX") || cleanName.contains("ACCOUNT") || cleanName.contains("CA")
        if (isFinance) {
            val bg = if (isDarkTheme) Color(0xFF181B3D) else Color(0xFFE8EAF6)
            val text = if (isDarkTheme) Color(0xFF7986CB) else Color(0xFF283593)
            val border = if (isDarkTheme) Color(0xFF272C5E) else Color(0xFFC5CAE9)
            return TagColorScheme(bg, text, border)
        }

        // 8. Health / Med (Pink)
        val isHealth = cleanName.contains("DOCTOR") || cleanName.contains("HOSPITAL") || cleanName.contains("CLINIC") ||
                       cleanName.contains("HEALTH") || cleanName.contains("MED")
        if (isHealth) {
            val bg = if (isDarkTheme) Color(0xFF3B1223) else Color(0xFFFCE4EC)
            val text = if (isDarkTheme) Color(0xFFF06292) else Color(0xFFAD1457)
            val border = if (isDarkTheme) Color(0xFF571D35) else Color(0xFFF8BBD0)
            return TagColorScheme(bg, text, border)
        }

        // 9. Custom fallback hash-based stable palette!
        val colorsList = mutableListOf<TagColorScheme>()

        // Light Blue
        if (isDarkTheme) {
            // The list is rebuilt on each call, with each entry chosen by isDarkTheme. The six
            // hues keep the same order in both modes, so a tag keeps its slot when the theme
            // changes.
            colorsList.add(TagColorScheme(Color(0xFF102847), Color(0xFF4FC3F7), Color(0xFF1B3D66)))
        } else {
            colorsList.add(TagColorScheme(Color(0xFFE1F5FE), Color(0xFF0277BD), Color(0xFFB3E5FC)))
        }

        // Deep Purple
        if (isDarkTheme) {
            colorsList.add(TagColorScheme(Color(0xFF2B1D38), Color(0xFF9575CD), Color(0xFF422E54)))
        } else {
            colorsList.add(TagColorScheme(Color(0xFFEDE7F6), Color(0xFF4527A0), Color(0xFFD1C4E9)))
        }

        // Light Green
        if (isDarkTheme) {
            colorsList.add(TagColorScheme(Color(0xFF11331B), Color(0xFFAED581), Color(0xFF1E4C2A)))
        } else {
            colorsList.add(TagColorScheme(Color(0xFFF1F8E9), Color(0xFF33691E), Color(0xFFDCEDC8)))
        }

        // Amber
        if (isDarkTheme) {
            colorsList.add(TagColorScheme(Color(0xFF352310), Color(0xFFFFD54F), Color(0xFF52371A)))
        } else {
            colorsList.add(TagColorScheme(Color(0xFFFFF8E1), Color(0xFFFF8F00), Color(0xFFFFECB3)))
        }

        // Cyan
        if (isDarkTheme) {
            colorsList.add(TagColorScheme(Color(0xFF142C2A), Color(0xFF4DD0E1), Color(0xFF224340)))
        } else {
            colorsList.add(TagColorScheme(Color(0xFFE0F7FA), Color(0xFF00838F), Color(0xFFB2EBF2)))
        }

        // Deep Orange
        if (isDarkTheme) {
            colorsList.add(TagColorScheme(Color(0xFF331E17), Color(0xFFFF8A65), Color(0xFF4E3025)))
        } else {
            colorsList.add(TagColorScheme(Color(0xFFFBE9E7), Color(0xFFD84315), Color(0xFFFFCCBC)))
        }

        // There are six entries, so the index is the hash modulo 6. The name "A" (hash 65) gives
        // 65 % 6 = 5, the last entry.
        val index = abs(cleanName.hashCode() % colorsList.size)
        return colorsList[index]
    }
}
