/*
 * Kinds of template header: none, plain text, image or video.
 */
package com.example.data.model

enum class TemplateHeaderType {
    NONE,
    TEXT,
    IMAGE,
    VIDEO
}
