/*
 * Two-state visibility of a contact method, with a public check.
 */
package com.example.data.repository

/** Whether a contact method is public or private. */
enum class SocialContactVisibility {
    PRIVATE,
    PUBLIC;

    val isPublic: Boolean
        get() = this == PUBLIC
}
