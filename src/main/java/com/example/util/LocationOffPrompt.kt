package com.example.util

/**
 * The sentences the user reads when their phone's location is switched off, kept in one place so every screen
 * shows the same words.
 */
object LocationOffPrompt {

    /** The name of the situation. */
    const val TITLE = "Location is off"

    /** The button that opens the location settings. */
    const val PRIMARY_LABEL = "Turn on location"

    /** The button that leaves things as they are. */
    const val SECONDARY_LABEL = "Not now"

    /** Explains why location is needed. */
    const val BODY =
        "Your phone's location is switched off. WhoCaller needs it to show the weather where you are and to share " +
            "where you are with the people you choose. Turn it on and we will carry on."

    /** Shown in place of content that needs the location. */
    const val EMPTY_STATE =
        "Location is off, so we cannot show the weather where you are or share your place. " +
            "Turn it on in your phone's settings whenever you are ready."

    /** The short form of [EMPTY_STATE], for places with no room for the whole sentence. */
    const val SHORT_EMPTY_STATE = "Location is off"
}
