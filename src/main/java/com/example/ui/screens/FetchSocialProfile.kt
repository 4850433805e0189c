/*
 * Passes a handle and phone to the sync service's profile lookup and returns its JSON unchanged.
 */
package com.example.ui.screens

import com.example.data.api.getSocialProfile
import com.example.data.api.HostingerSyncService

import org.json.JSONObject

suspend fun fetchSocialProfile(
    lookedUpHandle: String,
    effectivePhone: String
): JSONObject? {
    return HostingerSyncService.getSocialProfile(lookedUpHandle, effectivePhone)
}
