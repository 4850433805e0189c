/*
 * Renders ProfileScreen with only a no-op profile update callback.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import com.example.ui.screens.ProfileScreen

@Composable
fun ProfileScreenPreview() {
    ProfileScreen(
        onUpdateProfile = { },
    )
}
