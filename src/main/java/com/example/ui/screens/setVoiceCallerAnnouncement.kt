/*
 * Saves the voice caller announcement preference; turning it off also calls
 * CallerNameAnnouncer.stop(), while turning it on only stores the value.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository
import com.example.util.CallerNameAnnouncer

private suspend fun setVoiceCallerAnnouncement(
    userPrefs: UserPreferencesRepository,
    isChecked: Boolean
) {
    userPrefs.setVoiceCallerAnnouncementEnabled(isChecked)
    if (!isChecked) {
        CallerNameAnnouncer.stop()
    }
}
