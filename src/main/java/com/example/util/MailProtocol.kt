/*
 * Enumerates the two mail retrieval protocols, IMAP and POP3.
 */
package com.example.util

enum class MailProtocol { IMAP, POP3 }
