/*
 * Lists four avatar kinds: two hologram variants, a photo, and initials.
 */
package com.example.util

enum class HologramAvatarKind {
    HOLOGRAM_HEAD,

    HOLOGRAM_FACE,

    PHOTO,

    INITIALS,
}
