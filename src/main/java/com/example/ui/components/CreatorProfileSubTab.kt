/*
 * Names the two selectable sub-tabs of a creator profile.
 */
package com.example.ui.components

enum class CreatorProfileSubTab {
    PROFILE_LINK_IN_BIO,
    AUTO_DM
}
