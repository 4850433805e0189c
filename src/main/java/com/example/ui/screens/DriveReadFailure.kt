/*
 * Turns each kind of drive-read failure into a short headline and a guidance line for the user.
 * Both properties switch exhaustively over the three cases, so a new case will not compile until
 * both have text for it.
 */
package com.example.ui.screens

internal enum class DriveReadFailure {
    NotAllowed,

    NotFound,

    Unknown,
    ;

    val headline: String
        get() = when (this) {
            NotAllowed -> "Your phone did not allow WhoCaller to open your files"
            NotFound -> "We could not find where your files are kept"
            Unknown -> "Your drive did not open just now"
        }

    /**
     * NotAllowed and Unknown share the same guidance; only NotFound asks the user to look again.
     */
    val guidance: String
        get() = when (this) {
            NotAllowed ->
                "Your files are still safe. Tap Try again to open your drive again."
            NotFound ->
                "Your files are still safe. Tap Try again to look for them again."
            Unknown ->
                "Your files are still safe. Tap Try again to open your drive again."
        }
}
