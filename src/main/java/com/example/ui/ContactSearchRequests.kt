/*
 * Lets a screen open the contact book and record that it did so, through a counter that other code
 * watches as a StateFlow and resets with consume once it has acted.
 */
package com.example.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/// A place where a screen can ask for a contact search by opening the contact book.
class ContactSearchRequests {
    /// How many times a contact search has been asked for since it was last cleared. A count rather than a
    /// flag, so asking a second time in a row is still a change a listener can see.
    private val _requests = MutableStateFlow(0)
    val requests: StateFlow<Int> = _requests.asStateFlow()

    /// Open the contact book and count one more request.
    fun ask(openContactBook: () -> Unit) {
        openContactBook()
        // The count goes up only after openContactBook returns, so an exception thrown from it
        // leaves the count unchanged.
        _requests.value += 1
    }

    /// Mark the pending requests as handled.
    fun consume() {
        _requests.value = 0
    }
}
