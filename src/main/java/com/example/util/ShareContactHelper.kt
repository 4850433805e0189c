/*
 * Builds a plain-text summary of one contact and hands it to the system share sheet, first
 * assembling the text line by line and then wrapping it in a send intent.
 */
package com.example.util

import android.content.Context
import android.content.Intent

object ShareContactHelper {
        /**
         * Shares a contact's details as plain text through the system chooser.
         *
         * The message includes the contact's name, phone number, tags, verification
         * status and, when one is available, a WhoCaller profile link for the number.
         */
        fun shareContact(
            context: Context,
            name: String,
            phone: String,
            tags: List<String> = emptyList(),
            reputation: String? = null
        ) {
            val shareText = buildString {
                append("👤 $name\n")
                append("📞 $phone\n")
                if (tags.isNotEmpty()) append("🏷️ Tags: ${tags.joinToString(", ")}\n")
                if (!reputation.isNullOrBlank()) append("🛡️ Verified Status: $reputation\n")
                // Any failure while detecting the country, errors included, falls back to the code
                // "IN", so the profile link is still attempted.
                val countryCode = try { CountryCodeHelper.detectCountry(context).code } catch (_: Throwable) { "IN" }
                val profileUrl = ProfileLinksHelper.getProfileUrl(phone, countryCode)
                // When getProfileUrl returns a blank string, the link line is left out entirely.
                if (profileUrl.isNotBlank()) {
                    append("🔍 View on WhoCaller: $profileUrl\n")
                }
            }

            val intent = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_TEXT, shareText)
                type = "text/plain"
            }
            // The chooser makes the system ask for a target app each time instead of using a
            // remembered default.
            context.startActivity(Intent.createChooser(intent, "Share Contact via"))
        }
    }
