/*
 * Stores phone, name and rating as the active rating contact; the rating arrives non-null, though
 * the state type allows null.
 */
package com.example.ui.screens

import kotlin.Triple

private class SetActiveRatingContact(
    private val activeRatingContact: androidx.compose.runtime.MutableState<Triple<String, String, Float?>?>
) : kotlin.jvm.functions.Function3<String, String, Float, Unit> {
    override fun invoke(phone: String, name: String, rating: Float) {
        activeRatingContact.value = Triple(phone, name, rating)
    }
}
