/*
 * Starts GreenMail (com.icegreen:greenmail), a real mail server speaking SMTP, IMAP and POP3, on
 * free loopback ports beside the backend stand-in, with one mailbox. Webmail's account settings
 * point at it: host 127.0.0.1, the ports below, no SSL, the mailbox's address and password.
 */
package com.example.standin

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup

/** Starts the server with the mailbox [address] (its sign-in name too) and [password]. */
fun startMailServer(address: String, password: String): GreenMail {
    val setups = listOf(ServerSetup.PROTOCOL_SMTP, ServerSetup.PROTOCOL_IMAP, ServerSetup.PROTOCOL_POP3)
        .map { ServerSetup(0, "127.0.0.1", it).dynamicPort() }
    return GreenMail(setups.toTypedArray()).apply {
        start()
        setUser(address, address, password)
    }
}

/** The settings a user types into Webmail's account form for [address] on [mail]. */
fun mailSettings(mail: GreenMail, address: String): String =
    "$address on 127.0.0.1, IMAP port ${mail.imap.port}, POP3 port ${mail.pop3.port}, SMTP port ${mail.smtp.port}, no SSL"
