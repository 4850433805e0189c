/*
 * Loads and caches the card design for each palette: template looks in a ConcurrentHashMap keyed
 * by dark, and on a miss read opens the matching asset through the injected openAsset function,
 * decodes it as UTF-8 and passes it to CallerIdCardTemplate.parse. Any failure, including a
 * missing asset, yields DEFAULT, which computeIfAbsent then stores too, so a failed read is not
 * retried.
 */
package com.example.util

import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads the caller identity card's design from app assets, once per palette.
 *
 * A design is parsed on first use and then held, one for the light palette and
 * one for the dark.
 */
class CallerIdCardTemplateStore(private val openAsset: (String) -> InputStream) {

    private val parsed = ConcurrentHashMap<Boolean, CallerIdCardTemplate>()

    fun template(dark: Boolean): CallerIdCardTemplate =
        parsed.computeIfAbsent(dark) { read(dark) }

    private fun read(dark: Boolean): CallerIdCardTemplate {
        val asset = if (dark) "caller_id_card_dark.json"
        else "caller_id_card.json"
        return try {
            openAsset(asset).use { stream ->
                CallerIdCardTemplate.parse(stream.readBytes().toString(Charsets.UTF_8))
            }
        } catch (t: Throwable) {
            // A missing or unreadable design must never lose the card: the
            // built-in design is used instead.
            SafeLog.w(TAG, "The caller identity card could not be read, so the built-in card is used", t)
            CallerIdCardTemplate.DEFAULT
        }
    }

    private companion object {
        const val TAG = "CallerIdCardAssets"
    }
}
