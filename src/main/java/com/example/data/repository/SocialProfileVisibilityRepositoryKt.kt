/*
 * Adds a Context property that opens the preferences DataStore file social_profile_visibility. The
 * delegate keeps a single instance per process.
 */
@file:JvmName("SocialProfileVisibilityRepositoryKt")

package com.example.data.repository

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.socialProfileVisibilityDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "social_profile_visibility")
