/*
 * Works the same as SetActiveRatingContact: it wraps phone, name and rating in a Triple and writes
 * it to the shared rating state.
 */
package com.example.ui.screens

import kotlin.Triple

private class SetActiveRatingContactAlt(
    private val activeRatingContact: androidx.compose.runtime.MutableState<Triple<String, String, Float?>?>
) : kotlin.jvm.functions.Function3<String, String, Float, Unit> {
    override fun invoke(phone: String, name: String, rating: Float) {
        activeRatingContact.value = Triple(phone, name, rating)
    }
}
