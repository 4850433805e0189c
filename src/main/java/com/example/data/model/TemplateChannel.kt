/*
 * Four constants; adding or reordering them shifts each constant's ordinal value.
 */
package com.example.data.model

// Channels a message template can be sent through
enum class TemplateChannel {
    WHATSAPP,
    EMAIL,
    RCS,
    SMS
}
