/*
 * Decides which feature tags need consent, builds the consent page URL next to the API script, and
 * turns the page's callback URL back into a decision. decisionUrl and parseDecision are a pair:
 * parseDecision accepts what decisionUrl produces and matches the scheme, action and feature
 * case-insensitively. Malformed or mismatched callbacks yield NONE instead of throwing.
 */
package com.example.util

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

/**
 * Builds the server-hosted consent page URL for paid features and parses the
 * decision the page reports back through the [SCHEME] callback URL.
 */
object PaidFeatureConsent {
    const val SCHEME = "whocallerconsent"
    const val PAGE_FILE = "feature_consent.php"
    const val LANGUAGE = ""

    // Feature tags that must pass through the consent page first.
    val FEATURES_REQUIRING_CONSENT = setOf(
        "SPIDEY_AI",
        "TRON_AI_CONSOLE",
        "CALLER_THEME_STUDIO",
        "WHO_CHECKING_MY_PHONE"
    )

    enum class Decision {
        ACCEPT,
        DECLINE,
        NONE
    }

    fun requiresConsent(featureTag: String): Boolean {
        // The tag is trimmed, but the set lookup is case-sensitive, so "spidey_ai" does not
        // require consent.
        return FEATURES_REQUIRING_CONSENT.contains(featureTag.trim())
    }

    fun consentBaseUrl(apiUrl: String): String {
        val normalized = apiUrl.trim()
        if (normalized.isEmpty()) return ""

        val schemeEnd = normalized.indexOf("://")
        // -1 means there is no "://", and 0 means nothing comes before it, so both return "".
        if (schemeEnd <= 0) return ""

        val afterScheme = normalized.substring(schemeEnd + 3)
        val authorityEnd = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
            .let { if (it < 0) afterScheme.length else it }
        val authority = afterScheme.substring(0, authorityEnd)
        val pathAndQuery = afterScheme.substring(authorityEnd)
            .substringBefore('?')
            .substringBefore('#')
        val lastSlash = pathAndQuery.lastIndexOf('/')
        // Drop a trailing file name so the consent page sits next to the API script.
        val directoryPath = if (lastSlash < 0) {
            ""
        } else {
            val baseName = pathAndQuery.substring(lastSlash + 1)
            if (baseName.contains('.')) {
                pathAndQuery.substring(0, lastSlash + 1)
            } else {
                // All trailing slashes are trimmed and one is added back, so "/api//" becomes
                // "/api/".
                pathAndQuery.trimEnd('/') + "/"
            }
        }

        // The scheme is kept as written. The query and fragment of the input are dropped.
        return normalized.substring(0, schemeEnd + 3) + authority + directoryPath
    }

    fun buildConsentUrl(featureTag: String, apiUrl: String, cacheBuster: String): String {
        val baseUrl = consentBaseUrl(apiUrl).let { base ->
            if (base.isEmpty()) "" else if (base.endsWith("/")) base else "$base/"
        }

        return buildString {
            append(baseUrl)
            append(PAGE_FILE)
            append("?feature=")
            append(encode(featureTag.trim()))
            append("&lang=en")
            append("&t=")
            append(encode(cacheBuster.trim()))
        }
    }

    fun buildConsentUrl(featureTag: String): String {
        val derived = consentBaseUrl(AppConfig.cloudApiUrl)
        val baseUrl = if (derived.isEmpty()) {
            consentBaseUrl("https://api.app-service.example")
        } else {
            derived
        }
        return buildConsentUrl(featureTag, baseUrl, cacheBuster())
    }

    /**
     * A millisecond timestamp makes each consent URL distinct.
     */
    fun cacheBuster(): String = System.currentTimeMillis().toString()

    fun decisionUrl(decision: Decision, featureTag: String): String {
        val action = when (decision) {
            Decision.ACCEPT -> "accept"
            Decision.DECLINE -> "decline"
            // NONE has no callback form, so no URL is produced.
            Decision.NONE -> return ""
        }
        return "$SCHEME://$action?feature=${encode(featureTag.trim())}"
    }

    fun parseDecision(url: String?, expectedFeatureTag: String): Decision {
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty()) return Decision.NONE

        val schemeSeparator = raw.indexOf(':')
        if (schemeSeparator <= 0) return Decision.NONE
        val scheme = raw.substring(0, schemeSeparator)
        if (!scheme.equals(SCHEME, ignoreCase = true)) return Decision.NONE

        val afterColon = raw.substring(schemeSeparator + 1)
        val authorityPathAndQuery = if (afterColon.startsWith("//")) {
            afterColon.substring(2)
        } else {
            afterColon
        }
        // A trailing slash is tolerated, so "accept/" still matches. A fragment with no query
        // stays attached, as in "accept#x", and gives NONE.
        val actionPath = authorityPathAndQuery.substringBefore('?').trim().trimEnd('/')
        val query = authorityPathAndQuery.substringAfter('?', "")

        val decision = when (actionPath.lowercase(Locale.ROOT)) {
            "accept" -> Decision.ACCEPT
            "decline" -> Decision.DECLINE
            else -> return Decision.NONE
        }

        val expectedFeature = expectedFeatureTag.trim()
        // An empty expected tag matches no callback.
        if (expectedFeature.isEmpty()) return Decision.NONE

        val returnedFeature = queryValue(query, "feature") ?: return Decision.NONE
        // The returned feature must equal the expected one, so a callback for one feature never
        // yields a decision for another.
        if (!returnedFeature.trim().equals(expectedFeature, ignoreCase = true)) {
            return Decision.NONE
        }

        return decision
    }

    private fun queryValue(query: String, name: String): String? {
        // The first matching key wins. Parts with no '=' or an empty key are skipped, and any
        // fragment is cut off before decoding.
        return query.split('&').firstNotNullOfOrNull { part ->
            val separator = part.indexOf('=')
            if (separator <= 0) {
                null
            } else {
                val key = part.substring(0, separator)
                if (key.equals(name, ignoreCase = true)) {
                    decode(part.substring(separator + 1).substringBefore('#'))
                } else {
                    null
                }
            }
        }
    }

    private fun encode(value: String): String {
        return try {
            // This is form encoding: spaces become "+", which decode turns back into spaces.
            URLEncoder.encode(value, "UTF-8")
        } catch (_: Exception) {
            value
        }
    }

    private fun decode(value: String): String {
        return try {
            URLDecoder.decode(value, "UTF-8")
        } catch (_: Exception) {
            value
        }
    }
}
