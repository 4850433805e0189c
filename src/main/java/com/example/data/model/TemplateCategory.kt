/*
 * Fixed set of categories a message template can be filed under.
 */
package com.example.data.model

enum class TemplateCategory {
    MARKETING,
    UTILITY,
    AUTHENTICATION
}
