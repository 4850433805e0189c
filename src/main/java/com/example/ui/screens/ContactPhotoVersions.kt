/*
 * Keeps per-phone counters that composed avatar rows can read, so a row refreshes only when its
 * contact photo changes. Rows report appearing and vanishing, which maintains the on-screen set
 * and a baseline photo per phone; publishChangedFaces re-reads each on-screen phone's photo,
 * compares it with that baseline and increments the counter obtained from stateFor. rowAppeared
 * must run before a phone can be bumped, because a publish without a baseline neither records the
 * photo nor bumps. All shared state uses concurrent collections.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import com.example.util.ProfilePhotoHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Per-phone "photo version" counters that drive selective avatar refresh for the contact rows.
 * A version is bumped only for rows whose photo actually changed.
 */
class ContactPhotoVersions {

    /** phone → photo version counter. Entries are only ever added, never removed. */
    private val versions = ConcurrentHashMap<String, MutableLongState>()

    /**
     * phone → the photo resolved last time, or [NO_FACE] for “no face photo”.
     *
     * Only phones whose row is on screen appear here ([rowAppeared] adds, [rowVanished] removes).
     */
    private val faces = ConcurrentHashMap<String, Any>()

    /** Phones whose contact row is currently composed; the only ones whose photos are published. */
    private val onScreen = CopyOnWriteArraySet<String>()

    /** Mutable version state for [phone]; a fresh, unshared `0` state when the phone is blank. */
    fun stateFor(phone: String): MutableLongState {
        if (phone.isBlank()) return mutableLongStateOf(0L)
        // If another thread stored a state first, putIfAbsent returns it and that one is used, so
        // every caller for a phone shares the same counter.
        return versions[phone] ?: mutableLongStateOf(0L).also { fresh ->
            versions.putIfAbsent(phone, fresh)?.let { return it }
        }
    }

    /**
     * The phone's contact row just entered the composition. Records its photo so a later refresh can
     * tell a real change from no change, and leaves the photo version untouched.
     */
    fun rowAppeared(context: Context, phone: String) {
        if (phone.isBlank()) return
        onScreen += phone
        // A missing photo is stored as NO_FACE rather than left absent, so it counts as a known
        // baseline.
        faces[phone] = ProfilePhotoHelper.getContactPhotoBitmapCached(context, phone) ?: NO_FACE
    }

    /** The row left the composition — stop holding its photo. */
    fun rowVanished(phone: String) {
        onScreen -= phone
        faces -= phone
    }

    /**
     * Re-reads the face photo of every on-screen row and bumps the version of only the rows whose
     * photo actually changed.
     */
    fun publishChangedFaces(context: Context) {
        // Iterates a snapshot of the set, so rows appearing or vanishing during the loop do not
        // disturb it.
        for (phone in onScreen) {
            val fresh = ProfilePhotoHelper.getContactPhotoBitmapCached(context, phone) ?: NO_FACE
            // replace returns the previous value, null only when no baseline existed (and then
            // stores nothing); values are compared with equals, and NO_FACE is equal only to itself.
            val known = faces.replace(phone, fresh)
            // A row without a previously recorded photo is not bumped.
            if (known != null && known != fresh) stateFor(phone).longValue++
        }
    }

    private companion object {
        /** Map value standing in for “resolved, but there is no face photo”. */
        val NO_FACE = Any()
    }
}
