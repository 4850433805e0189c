/*
 * Suspends while the sync service deletes the link's id under the handle read from profileHandle.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.api.HostingerSyncService

internal suspend fun deleteSocialLink(
    link: SocialLink,
    profileHandle: MutableState<String>,
) {
    HostingerSyncService.deleteSocialLink(getProfileHandle(profileHandle), link.id)
}
