/*
 * Holds one outbound message template: its body, optional header and footer, buttons, language and
 * approval details, with defaults suited to a WhatsApp marketing template.
 */
package com.example.data.model

/**
 * The id defaults to 0, and createdTimestamp takes the clock reading when each instance is built.
 */
data class MarketingTemplateEntity(
    val id: Long = 0,
    val name: String,
    val displayName: String,
    val category: TemplateCategory = TemplateCategory.MARKETING,
    val channel: TemplateChannel = TemplateChannel.WHATSAPP,
    val bodyText: String,
    val headerType: TemplateHeaderType = TemplateHeaderType.NONE,
    val headerContent: String = "",
    val footerText: String = "",
    val sampleVariables: String = "{name}, {company}, {code}", // A comma-separated string of variable placeholders
    val buttonsJson: String = "[]",            // JSON list of buttons
    val language: String = "en_US",
    val isApproved: Boolean = true,
    val whatsappTemplateId: String = "",
    val createdTimestamp: Long = System.currentTimeMillis()
)
