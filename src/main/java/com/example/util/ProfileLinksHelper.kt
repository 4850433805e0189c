/*
 * Stores and shares the links shown on a caller's profile, and builds the page and web-search
 * addresses for a number. Link lists travel as a JSON array: toJson caps a list at MAX_LINKS and
 * recomputes each icon category with resolveIconType, and parseLinks reads the array back, falling
 * back to defaultLinks. The page, display and search addresses all start from the number as
 * PhoneNumberNormalizer formats it, passed through ProfilePageAddress, so they agree. Sharing
 * builds its text through ProfileShare, then tries each returned target in turn through
 * openShareTarget until one starts. A profile-page choice kept in shared preferences decides, by
 * default, whether shared text carries the page address.
 */
package com.example.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.data.repository.SocialContactVisibility
import com.example.data.repository.SocialProfileVisibilityRepository
import com.example.ui.components.TronConsoleNotifier
import org.json.JSONArray
import org.json.JSONObject

object ProfileLinksHelper {

    private const val TAG = "ProfileLinksHelper"

    private const val GOOGLE_SEARCH_BASE = "https://www.google.com/search?q="
    private const val WEB_SEARCH_TITLE = "Search the web"

    // ── Profile Page Opt-In ────────────────────────────────────────────────────
    private const val OPT_IN_PREFS_NAME = "whocaller_app_prefs"
    /**
     * The three PAGE_CHOICE values below are what gets stored under this key; an absent key reads
     * as PAGE_CHOICE_NOT_CHOSEN.
     */
    private const val OPT_IN_PAGE_KEY = "profile_page_addon_choice"

    const val PAGE_CHOICE_NOT_CHOSEN = 0
    const val PAGE_CHOICE_ON = 1
    const val PAGE_CHOICE_OFF = 2

    /**
     * Returns the stored integer as saved, with no range check; a missing key or a read failure
     * gives PAGE_CHOICE_NOT_CHOSEN.
     */
    fun getProfilePageChoice(context: Context): Int {
        return try {
            context.applicationContext.getSharedPreferences(OPT_IN_PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(OPT_IN_PAGE_KEY, PAGE_CHOICE_NOT_CHOSEN)
        } catch (e: Exception) {
            SafeLog.w(TAG, "Could not read the page add-on choice", e)
            PAGE_CHOICE_NOT_CHOSEN
        }
    }

    /**
     * Writes any integer without checking it against the PAGE_CHOICE values; apply() saves in the
     * background, and a failure is only logged.
     */
    fun setProfilePageChoice(context: Context, choice: Int) {
        try {
            context.applicationContext.getSharedPreferences(OPT_IN_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(OPT_IN_PAGE_KEY, choice)
                .apply()
        } catch (e: Exception) {
            SafeLog.w(TAG, "Could not save the page add-on choice", e)
        }
    }

    /**
     * Six placeholders with empty addresses, one per category, returned whenever stored links are
     * missing, empty or unreadable; their count equals MAX_LINKS.
     */
    fun defaultLinks(): List<ProfileLinkItem> {
        return listOf(
            ProfileLinkItem("Website", "", "WEB"),
            ProfileLinkItem("LinkedIn", "", "LINKEDIN"),
            ProfileLinkItem("Instagram", "", "INSTAGRAM"),
            ProfileLinkItem("WhatsApp", "", "WHATSAPP"),
            ProfileLinkItem("X (Twitter)", "", "TWITTER"),
            ProfileLinkItem("Portfolio", "", "PORTFOLIO")
        )
    }

    /**
     * Picks the category by the first matching rule, with URL and title checked together, so rule
     * order settles overlaps. For example, title "Portfolio" with url "github.com/me" gives
     * GITHUB, because the portfolio rule looks only at the title and comes last. A title "Follow
     * on X" matches the " x" test and gives TWITTER, and text that matches no rule gives WEB.
     */
    fun resolveIconType(title: String, url: String): String {
        val lowerUrl = url.lowercase()
        val lowerTitle = title.lowercase()
        return when {
            lowerUrl.contains("linkedin.com") || lowerTitle.contains("linkedin") -> "LINKEDIN"
            lowerUrl.contains("instagram.com") || lowerTitle.contains("instagram") -> "INSTAGRAM"
            lowerUrl.contains("wa.me") || lowerUrl.contains("whatsapp") || lowerTitle.contains("whatsapp") -> "WHATSAPP"
            lowerUrl.contains("twitter.com") || lowerUrl.contains("x.com") || lowerTitle.contains("twitter") || lowerTitle.contains(" x") || lowerTitle == "x" -> "TWITTER"
            lowerUrl.contains("youtube.com") || lowerUrl.contains("youtu.be") || lowerTitle.contains("youtube") -> "YOUTUBE"
            lowerUrl.contains("github.com") || lowerTitle.contains("github") -> "GITHUB"
            lowerUrl.contains("facebook.com") || lowerTitle.contains("facebook") -> "FACEBOOK"
            lowerTitle.contains("portfolio") -> "PORTFOLIO"
            else -> "WEB"
        }
    }

    /**
     * Serializes at most MAX_LINKS links with trimmed title and url. Any iconType already on a
     * link is ignored and recomputed from the untrimmed title and url, so the saved category
     * always follows the text.
     */
    fun toJson(links: List<ProfileLinkItem>): String {
        val array = JSONArray()
        links.take(MAX_LINKS).forEach { link ->
            val linkJson = JSONObject()
            linkJson.put("title", link.title.trim())
            linkJson.put("url", link.url.trim())
            // Auto-resolve icon type from title or URL
            linkJson.put("iconType", resolveIconType(link.title, link.url))
            array.put(linkJson)
        }
        return array.toString()
    }

    /**
     * Reads the JSON that toJson writes. A missing iconType is inferred with resolveIconType, and
     * a present one is kept as stored. Null or blank input, malformed JSON, or an element that is
     * not an object gives defaultLinks for the whole list.
     */
    fun parseLinks(json: String?): List<ProfileLinkItem> {
        if (json.isNullOrBlank()) return defaultLinks()
        return try {
            val array = JSONArray(json)
            val links = mutableListOf<ProfileLinkItem>()
            for (i in 0 until array.length()) {
                // Stops at MAX_LINKS even when the stored array is longer.
                if (links.size >= MAX_LINKS) break
                val linkJson = array.getJSONObject(i)
                val title = linkJson.optString("title", "")
                val url = linkJson.optString("url", "")
                val iconType = linkJson.optString("iconType", resolveIconType(title, url))
                links.add(ProfileLinkItem(title, url, iconType))
            }
            // An empty array such as "[]" gives the placeholders rather than an empty list.
            if (links.isEmpty()) defaultLinks() else links
        } catch (e: Exception) {
            defaultLinks()
        }
    }

    fun openLink(context: Context, url: String) {
        if (url.isBlank()) return
        try {
            var finalUrl = url
            if (!finalUrl.startsWith("http://", ignoreCase = true) && !finalUrl.startsWith("https://", ignoreCase = true)) {
                finalUrl = "https://$finalUrl"
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
            // NEW_TASK lets a context that is not an activity start the viewer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            TronConsoleNotifier.notify(context, "Could not open link")
        }
    }

    /**
     * When the clipboard service isn't available, the call does nothing and reports nothing.
     */
    fun copyToClipboard(context: Context, text: String, label: String = "Lumacall Profile Link") {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard?.setPrimaryClip(clip)
    }

    /**
     * The shareable profile page link for a number, or "" when the number can't have a page.
     * Exposed so share actions elsewhere in the app build the same link.
     */
    fun getProfileUrl(phone: String, countryIso: String = "IN"): String {
        val number = PhoneNumberNormalizer.formatForProfileLink(phone, countryIso)
        return ProfilePageAddress.addressFor(number, "https://lumacall.example/p/")
    }

    /** Same link, but never empty — falls back to the site root when the number can't form a link. */
    fun getProfileUrlOrHome(phone: String, countryIso: String = "IN"): String {
        return getProfileUrl(phone, countryIso).ifBlank { "https://lumacall.example" }
    }

    /**
     * The profile page link as it is written when displayed — same link, just without the
     * "https://" or "http://" prefix. Empty when there is no link to make.
     */
    fun getProfileUrlForDisplay(phone: String, countryIso: String = "IN"): String {
        // The prefixes are removed in this order, and a blank link stays blank.
        return getProfileUrl(phone, countryIso)
            .removePrefix("https://")
            .removePrefix("http://")
    }

    /**
     * Link that runs a public web search for the number ("Search the web"), or "" when the number
     * has no canonical identifier.
     */
    fun getWebSearchUrl(phone: String, countryIso: String = "IN"): String {
        val number = PhoneNumberNormalizer.formatForProfileLink(phone, countryIso)
        // One copy of the number, from the same canonical identifier that builds the profile page URL.
        val digits = ProfilePageAddress.canonicalIdentifier(number)
        // A number with no digits gives "", which getWebSearchLinkItem turns into null.
        if (digits.isEmpty()) return ""
        // Quoted digits give exact-phrase matching.
        return GOOGLE_SEARCH_BASE + ProfileShare.encode("\"$digits\"")
    }

    /**
     * The on-profile "Search the web" link for a number, or null when there is nothing to search.
     */
    fun getWebSearchLinkItem(phone: String, countryIso: String = "IN"): ProfileLinkItem? {
        val url = getWebSearchUrl(phone, countryIso)
        if (url.isBlank()) return null
        return ProfileLinkItem(WEB_SEARCH_TITLE, url, "WEB")
    }

    /**
     * Assembles the share text, then works through the targets that ProfileShare returns for the
     * platform. The first target that starts ends the call. The default for includeProfilePage
     * reads preferences on every call.
     */
    fun shareProfileOnSocialMedia(
        context: Context,
        name: String,
        phone: String,
        rating: Float,
        reviewCount: Int,
        description: String,
        links: List<ProfileLinkItem>,
        countryIso: String = "IN",
        // Whether the shared text carries the profile-page URL; see ProfileShare.textFor.
        includeProfilePage: Boolean = getProfilePageChoice(context) == ProfileLinksHelper.PAGE_CHOICE_ON,
        // A specific place to share to, or null for the phone's own share sheet.
        platform: String? = null,
        // Whether the number may appear in shared text. Defaults to the cached phone visibility.
        includePhoneInShare: Boolean? = null
    ) {
        val displayPhone = PhoneNumberNormalizer.formatDisplay(phone)
        val shareLink = getProfileUrl(phone, countryIso)
        // An explicit includePhoneInShare wins; null falls back to the cached visibility, and only
        // PUBLIC puts the number in the text.
        val includePhone = includePhoneInShare
            ?: (SocialProfileVisibilityRepository(context).cachedPhoneVisibility() == SocialContactVisibility.PUBLIC)
        val shareText = ProfileShare.textFor(
            name, displayPhone, rating, reviewCount, description, links, shareLink, includeProfilePage,
            includePhone = includePhone
        )

        // The first target on this phone that opens wins; otherwise the user is told sharing failed.
        val targets = ProfileShare.targetsFor(platform, shareLink, shareText, homeUrl = "https://lumacall.example")
        for (target in targets) {
            if (openShareTarget(context, target, name, shareText)) return
        }
        // Reached only when every target threw, or when the target list was empty.
        SafeLog.w(TAG, "No place on this phone could take the share")
        TronConsoleNotifier.notify(context, "Could not share this profile right now.")
    }

    // True when this target opened; false on any refusal so the caller moves on to the next target.
    private fun openShareTarget(context: Context, target: ProfileShareTarget, name: String, shareText: String): Boolean {
        // Any exception from building or starting the intent, including no app to handle it,
        // counts as a refusal.
        return try {
            // CHOOSER sends the text through the system share sheet; any other kind opens
            // target.url directly.
            if (target.kind == "CHOOSER") {
                val systemShareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareText)
                    putExtra(Intent.EXTRA_SUBJECT, "$name on Lumacall App")
                }
                // The chooser carries NEW_TASK because the context may not be an activity.
                val chooser = Intent.createChooser(systemShareIntent, "Share Profile & Reputation").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(chooser)
            } else {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
            true
        } catch (e: Exception) {
            SafeLog.w(TAG, "This phone could not open a place to share to", e)
            false
        }
    }

    /**
     * Caps links both when saving and when reading; it matches the six placeholders in
     * defaultLinks.
     */
    const val MAX_LINKS = 6
}
