/*
 * What turning the weather switch on led to: the service started, or a location grant is needed
 * first. Either may carry a sentence for the voice avatar to say.
 */
package com.example.util

sealed class WeatherToggleResult(val avatarAnnouncement: String?) {
    /** The weather service was started. */
    object Started : WeatherToggleResult(null)

    /** No chosen place and no location grant: the caller asks for the permission. */
    class NeedsPermission(avatarAnnouncement: String?) : WeatherToggleResult(avatarAnnouncement)
}
