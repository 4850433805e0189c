package com.example.util

/** Where opening Google Pay landed the payer. */
enum class GPayPayScreenState {
    /** On the pay screen with the payee filled in. */
    PAY_SCREEN,

    /** In the app, but not on the pay screen. */
    FRONT_DOOR,

    /** Nothing was opened. */
    NONE,
}
