/*
 * Matches SMS addresses to chat threads and recognises repeated sends of one message. Thread
 * matching tries canonical keys first, then compares trailing digits for purely numeric addresses.
 * Sent-message matching needs an equal body, an equal canonical destination and timestamps within
 * a window.
 */
package com.example.data.repository

import com.example.util.MessageChatRules

import kotlin.math.abs

/**
 * Decides whether SMS messages belong to the same chat thread and whether two sent messages are the
 * same logical message.
 */
object MessageThreadMatcher {
    /**
     * A normalized key for a phone-like address or display address.
     * Messaging addresses often include spacing, separators, formatting, or operator prefixes that
     * must not make two parts of the same conversation diverge.
     */
    fun canonicalKey(address: String): String = MessageChatRules.threadKey(address)

    /**
     * Whether a stored SMS message belongs to the currently selected chat.
     *
     * We first compare the canonical thread keys. If either side is an alphanumeric sender, only
     * exact key matches are safe. That avoids suffix matching such identities like
     * "market.example.com" with a phone number ending in similar digits.
     */
    fun belongsToThread(messageAddress: String, threadPhone: String): Boolean {
        if (canonicalKey(messageAddress) == canonicalKey(threadPhone)) return true

        val messageHasNonNumericIdentity = messageAddress.any(Char::isLetter)
        val threadHasNonNumericIdentity = threadPhone.any(Char::isLetter)
        if (messageHasNonNumericIdentity || threadHasNonNumericIdentity) return false

        val messageDigits = messageAddress.filter(Char::isDigit)
        val threadDigits = threadPhone.filter(Char::isDigit)
        // Both sides need at least seven digits, then their last ten must agree, so shorter
        // numbers must match in full; e.g. "+1 555 123 4567" and "5551234567" both end in
        // "5551234567" and match, while a five-digit short code never does.
        return messageDigits.length >= 7
            && threadDigits.length >= 7
            && messageDigits.takeLast(10) == threadDigits.takeLast(10)
    }

    /**
     * Key for finding the same sent message again.
     * We only bind the key to destination and content here, while the caller still checks the time window.
     */
    fun sentMessageKey(address: String, body: String): String = "${canonicalKey(address)}|BODY|$body"

    /**
     * Whether two sent messages can still be treated as the same logical message:
     * the destination must match, the content must be identical, and the time difference must stay inside the window.
     */
    fun isSameSentMessage(
        firstAddress: String,
        firstBody: String,
        firstTimestamp: Long,
        secondAddress: String,
        secondBody: String,
        secondTimestamp: Long,
        windowMillis: Long,
    ): Boolean {
        // The body check is a quick exit, so the key comparison below can only fail on differing
        // canonical destinations.
        if (firstBody != secondBody) return false
        if (sentMessageKey(firstAddress, firstBody) != sentMessageKey(secondAddress, secondBody)) return false
        // The window is inclusive: a difference exactly equal to windowMillis still counts as the
        // same message.
        return abs(firstTimestamp - secondTimestamp) <= windowMillis
    }
}
