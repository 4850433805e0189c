/*
 * Two-value label kind separating business entries from personal ones.
 */
package com.example.data.model

enum class TagType {
    BUSINESS, PERSONAL
}
