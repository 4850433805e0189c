/*
 * Combines tags from both sources into one set, so a tag present in both appears once.
 */
package com.example.ui

/** Union of both tag sets, without the spam and scam tags. */
private fun mergeCustomTags(manual: Set<String>, categoryOnly: Set<String>): Set<String> =
    (manual + categoryOnly).filter {
        // Matching ignores case but needs the whole tag, so "SPAM" is removed while "Spam call" is
        // kept.
        !it.equals("Spam", true) &&
        !it.equals("Scam", true) &&
        !it.equals("Community Spam", true)
    }.toSet()
