/*
 * Draws the shared directory screen with an empty callback, taking its data from
 * SampleFamilyDirectoryClient.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.screens.FamilySharedDirectoryScreen

/**
 * Family shared directory screen.
 */
internal object ComposableSingletonsFamilyDirectoryPreviewKt {
  val familyDirectoryScreen: @Composable () -> Unit = @Composable() {
    FamilySharedDirectoryScreen({  }, SampleFamilyDirectoryClient)
  }
}
