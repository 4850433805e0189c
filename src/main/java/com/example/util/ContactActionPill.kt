/*
 * Lists every contact action that can be shown as a pill, and each constant's ordinal follows its
 * position.
 */
package com.example.util

/**
 * Действия контакта, показываемые пилюлями.
 */
enum class ContactActionPill {
    LOOKUP,
    COPY,
    WHATSAPP,
    WHATSAPP_BUSINESS,
    NOTES,
    RATINGS,
    TAGS,
    SHARE,
    FAVORITES,
    PIN,
    FILES,
    SCAN_DOCUMENT,
    GOOGLE_MEET,
    FOLLOW_UP
}
