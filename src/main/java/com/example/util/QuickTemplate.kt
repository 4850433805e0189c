/*
 * Holds one quick template: identifier, title, body text and kind.
 */
package com.example.util

data class QuickTemplate(
    val id: String,
    val title: String,
    val body: String,
    val kind: TemplateKind
)
