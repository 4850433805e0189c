@file:JvmName("ParentalPreferencesRepositoryKt")

package com.example.data.repository

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Disk-backed preferences for parental settings. */
internal val Context.parentalDataStore: DataStore<Preferences> by preferencesDataStore(name = "parental_prefs")
