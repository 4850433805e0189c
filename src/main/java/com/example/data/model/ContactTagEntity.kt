package com.example.data.model

/**
 * Entity representing a custom tag used to label, group, color-code, and categorize contacts.
 *
 * @property id The primary key of the tag.
 * @property name User-defined name of the tag (e.g., "HDFC Bank", "Swiggy Reconciliation", "Milk Buyer").
 * @property type The type of tag, discriminating between business and personal contexts.
 * @property colorHex Hexadecimal color code representing the tag's visual color in the UI.
 * @property description Optional text description of the tag's purpose.
 * @property isSystemDefault Whether this is a default/system-created tag.
 * @property createdTimestamp The system timestamp when the tag was created.
 */
data class ContactTagEntity(
    val id: Long = 0,
    val name: String,
    val type: TagType = TagType.BUSINESS,
    val colorHex: String = "#10B981", // Default emerald green
    val description: String = "",
    val isSystemDefault: Boolean = false,
    val createdTimestamp: Long = System.currentTimeMillis()
)
