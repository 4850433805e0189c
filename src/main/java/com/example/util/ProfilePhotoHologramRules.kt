/*
 * Picks which avatar to draw from the console-look flag. The hologram head wins whenever it is on;
 * otherwise it shows the photo, or initials when no photo exists, while full-screen always returns
 * PHOTO.
 */
package com.example.util

/** Pure, Android-free view policy for holographic profile avatars. */
object ProfilePhotoHologramRules {
    const val DEFAULT_STRENGTH = 1f
    const val DISSOLVE_FRACTION = .12f
    const val MAX_HOLOGRAM_EDGE = 320

    fun fullScreenKind(consoleLook: Boolean, hasPhoto: Boolean): HologramAvatarKind =
        if (consoleLook) HologramAvatarKind.HOLOGRAM_HEAD else HologramAvatarKind.PHOTO

    fun avatarKind(consoleLook: Boolean, hasPhoto: Boolean): HologramAvatarKind =
        if (consoleLook) HologramAvatarKind.HOLOGRAM_HEAD else if (hasPhoto) HologramAvatarKind.PHOTO else HologramAvatarKind.INITIALS

    fun showsHologram(consoleLook: Boolean) = consoleLook
    fun showsInitials(consoleLook: Boolean) = !consoleLook
}
