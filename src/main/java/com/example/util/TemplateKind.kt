/*
 * Two template kinds, TEXT and LOCATION_SET, carrying no extra data.
 */
package com.example.util

/**
 * Kind of a stored template.
 */
enum class TemplateKind {
    TEXT,
    LOCATION_SET
}
