/*
 * Feeds the lazy-list rows of the sheet as two kinds: saved message templates, and a quick word
 * paired with its share-location places; each kind builds its key from a distinct prefix.
 */
package com.example.ui.screens

import com.example.data.model.MessageTemplateEntity
import com.example.util.QuickTemplate
import com.example.util.ShareLocationOption

/** One row in the sheet: a quick word, or the places the word sends them to. */
internal sealed interface TemplateRow {
    /**
     * Stable lazy-list key, prefixed by the row's kind so that rows of different kinds
     * with the same id don't collide.
     */
    val key: String

    /**
     * One saved message template, shown as its own row.
     */
    data class Words(
        val template: MessageTemplateEntity,
    ) : TemplateRow {
        /**
         * Ids from different sources may match, so template id 7 gives "message_7" here but
         * "addresses_7" as Places.
         */
        override val key: String get() = "message_${template.id}"
    }

    /** One quick word and the places it can send them to. */
    data class Places(
        val template: QuickTemplate,
        val places: List<ShareLocationOption>,
    ) : TemplateRow {
        override val key: String get() = "addresses_${template.id}"
    }
}
