/*
 * Builds the plain-text share message for a caller profile and turns it into share targets.
 * textFor assembles the message, targetsFor wraps it in platform share URLs, and encode
 * percent-escapes each query value. Every target list ends with a chooser entry, so the generic
 * option is always offered.
 */
package com.example.util

import java.util.Locale

object ProfileShare {
    const val KIND_CHOOSER = "CHOOSER"
    const val KIND_WHATSAPP = "WHATSAPP"
    const val KIND_TWITTER = "TWITTER"
    const val KIND_LINKEDIN = "LINKEDIN"

    fun textFor(
        name: String,
        formattedPhone: String,
        rating: Float,
        reviewCount: Int,
        description: String,
        links: List<ProfileLinkItem>,
        profileUrl: String,
        includeProfilePage: Boolean,
        includePhone: Boolean = true
    ): String {
        val sb = StringBuilder()
        sb.append("🌟 Verified Caller Profile on WhoCaller\n")
        sb.append("👤 $name\n")
        // The phone line appears only when includePhone is set and the number is non-blank.
        if (includePhone && formattedPhone.isNotBlank()) {
            sb.append("📱 $formattedPhone\n")
        }
        // A numeric rating needs both a positive rating and a positive review count; 4.26 with 3
        // reviews prints "4.3/5.0 (3 Community Reviews)", and Locale.US keeps the dot as
        // separator.
        if (rating > 0f && reviewCount > 0) {
            val formattedRating = String.format(Locale.US, "%.1f", rating)
            sb.append("⭐ Rating: $formattedRating/5.0 ($reviewCount Community Reviews)\n")
        } else {
            sb.append("⭐ Rating: Verified Caller Identity\n")
        }
        if (description.isNotBlank()) {
            sb.append("📝 \"$description\"\n")
        }
        // Links with blank URLs are dropped, and the heading appears only if one remains.
        val validLinks = links.filter { it.url.isNotBlank() }
        if (validLinks.isNotEmpty()) {
            sb.append("\n🔗 Links:\n")
            validLinks.forEach { link ->
                sb.append("• ${link.title}: ${link.url}\n")
            }
        }
        if (includeProfilePage && profileUrl.isNotBlank()) {
            sb.append("\n🌐 View My Profile & Leave a Review: $profileUrl")
            sb.append("\nVerified via WhoCaller")
        }
        return sb.toString()
    }

    fun targetsFor(
        platform: String?,
        profileUrl: String,
        shareText: String,
        homeUrl: String
    ): List<ProfileShareTarget> {
        val chooserTarget = ProfileShareTarget(KIND_CHOOSER, "")
        // Matching trims and uppercases, so " whatsapp " selects WhatsApp; null or unknown
        // platforms yield only the chooser, whose URL is empty.
        return when (platform?.trim()?.uppercase()) {
            // LinkedIn falls back to homeUrl when profileUrl is blank.
            KIND_LINKEDIN -> listOf(
                ProfileShareTarget(
                    KIND_LINKEDIN,
                    "https://www.linkedin.com/sharing/share-offsite/?url=${encode(profileUrl.ifBlank { homeUrl })}&summary=${encode(shareText)}"
                ),
                chooserTarget
            )
            KIND_TWITTER -> listOf(
                ProfileShareTarget(KIND_TWITTER, "https://twitter.com/intent/tweet?text=${encode(shareText)}"),
                chooserTarget
            )
            KIND_WHATSAPP -> listOf(
                ProfileShareTarget(KIND_WHATSAPP, "https://api.whatsapp.com/send?text=${encode(shareText)}"),
                chooserTarget
            )
            else -> listOf(chooserTarget)
        }
    }

    /**
     * Percent-encodes the UTF-8 bytes and keeps only ASCII letters, digits and -_.~; a space
     * becomes %20 and é becomes %C3%A9, since non-ASCII bytes are negative and fall outside every
     * kept range.
     */
    fun encode(value: String): String {
        val out = StringBuilder()
        value.toByteArray(Charsets.UTF_8).forEach { byte ->
            val char = byte.toInt().toChar()
            if (char in 'a'..'z' || char in 'A'..'Z' || char in '0'..'9' ||
                char == '-' || char == '_' || char == '.' || char == '~'
            ) {
                out.append(char)
            } else {
                out.append('%')
                out.append(String.format(Locale.US, "%02X", byte.toInt() and 0xff))
            }
        }
        return out.toString()
    }
}
