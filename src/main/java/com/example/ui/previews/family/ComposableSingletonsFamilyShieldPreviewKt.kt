/*
 * Draws the family shield screen from shared sample values such as parentSession, familyMembers
 * and familyPlaces. Avatar auto-download is off and the back action does nothing.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.screens.FamilyShieldScreen

/**
 * Family shield screen for a parent session.
 */
internal object ComposableSingletonsFamilyShieldPreviewKt {
  val `lambda$-1592252426`: @Composable () -> Unit = @Composable() {
    // familyMembers.first() throws if that list is empty. The unnamed null fills the parameter
    // that comes after autoDownloadAvatars.
    FamilyShieldScreen(
      parent = parentSession,
      familyMembers = familyMembers,
      group = familyGroup,
      callLogs = familyCallLogs,
      whatsAppCalls = familyWhatsAppCalls,
      incomingSms = familyMessages,
      childLocation = childLocation,
      selectedMember = familyMembers.first(),
      autoDownloadAvatars = false,
      null,
      places = familyPlaces,
      zoneEvents = familyZoneEvents,
      onBack = {  }
    )
  }
}
