/*
 * Maps the free-text message of a failed sign-in onto one of a fixed set of reason codes by
 * substring search, and maps a code back to a sentence for the screen. Both methods use the same
 * string constants, so any code fromMessage returns is one that inPlainWords can render.
 */
package com.example.security

/**
 * Works out why a sign-in attempt was turned away, from the message the failed sign-in produced,
 * so the screen can say something more specific than a blanket "sign-in refused". The message is
 * matched by plain words, case-insensitively.
 */
object SignInAttemptReason {

    /** The account was not found. */
    const val NO_ACCOUNT = "NO_ACCOUNT"

    /** The password did not match. */
    const val WRONG_PASSWORD = "WRONG_PASSWORD"

    /** The verification code was not accepted. */
    const val WRONG_CODE = "WRONG_CODE"

    /** The service could not be reached (no connection, or the call timed out). */
    const val NETWORK = "NETWORK"

    /** This phone is already linked to a different profile. */
    const val PHONE_LINKED_ELSEWHERE = "PHONE_LINKED_ELSEWHERE"

    /** The sign-in ended without any message, so it was not finished. */
    const val NOT_FINISHED = "NOT_FINISHED"

    /** A successful sign-in. */
    const val SUCCEEDED = "SUCCEEDED"

    /** Turned down, but the message did not say which of the above it was. */
    const val REFUSED = "REFUSED"

    /** Which of the two sign-in kinds an attempt belongs to: e-mail or phone number. */
    const val KIND_EMAIL = "EMAIL"
    /**
     * The kind values form a separate set from the reason codes; passed to inPlainWords they would
     * fall to the generic refusal text.
     */
    const val KIND_PHONE = "PHONE"

    /**
     * Files the message under a reason. Order matters: the first matching group wins. Anything else
     * falls through to [REFUSED].
     */
    fun fromMessage(message: String?): String {
        // A null message becomes empty and the text is lowercased once, so every phrase below must
        // be written in lower case; for example " Wrong PASSWORD " becomes "wrong password".
        val text = message.orEmpty().trim().lowercase()
        // Only empty or whitespace-only messages count as unfinished; any other text, even
        // unrelated text, goes on to the match.
        if (text.isBlank()) return NOT_FINISHED
        // Groups are checked top to bottom, so "verification code could not connect" gives
        // WRONG_CODE rather than NETWORK, and "password for unknown user" gives WRONG_PASSWORD
        // rather than NO_ACCOUNT. The short phrase "connect" also matches words such as
        // "connection" or "disconnected".
        return when {
            "already linked" in text ||
                "linked to another" in text ||
                "another whocaller profile" in text ||
                "already belong" in text -> PHONE_LINKED_ELSEWHERE
            "password" in text -> WRONG_PASSWORD
            "verification code" in text || "code is" in text || "otp" in text ||
                "verification" in text -> WRONG_CODE
            "not found" in text || "no account" in text || "no user" in text ||
                "does not exist" in text || "not registered" in text ||
                "unknown" in text || "no such" in text -> NO_ACCOUNT
            "network" in text || "could not reach" in text || "couldn't reach" in text ||
                "timed out" in text || "timeout" in text || "internet" in text ||
                "unreachable" in text || "connect" in text -> NETWORK
            else -> REFUSED
        }
    }

    /** What the screen says for a reason, in plain words. */
    fun inPlainWords(reason: String): String = when (reason) {
        PHONE_LINKED_ELSEWHERE -> "This phone is already linked to another profile"
        WRONG_PASSWORD -> "The password was not right"
        WRONG_CODE -> "The code was not right"
        NO_ACCOUNT -> "There is no account with that name"
        NETWORK -> "We could not reach WhoCaller"
        SUCCEEDED -> "You got in"
        // REFUSED has no branch of its own and takes the else text, the same as any string this
        // object never produced.
        NOT_FINISHED -> "The sign-in was not finished"
        else -> "The sign-in was turned down"
    }
}
