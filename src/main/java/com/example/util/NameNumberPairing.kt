/*
 * Publishes a caller's number and name into two state flows in an order that never pairs a name
 * with the wrong number. Any collector watching both flows sees the name blank while the number
 * changes.
 */
package com.example.util

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The shared rule for publishing a caller's number and name as a pair.
 *
 * Several surfaces draw the same two answers, the name and the number, each from their own state
 * flow. When the number changes, the name kept beside the old number is cleared before the new
 * number is published, so no moment shows a number beside a name that was not for it. Publishing
 * the same number again does not clear anything.
 */
object NameNumberPairing {

    /**
     * Publish [newNumber] and [newName] into [number] and [name]. A name is shown only while it
     * pairs with the number on screen.
     */
    fun publish(
        number: MutableStateFlow<String>,
        name: MutableStateFlow<String>,
        newNumber: String,
        newName: String,
    ) {
        // For example, with "555"/"Ann" shown, publish("777", "Bob") sets the name to "", then the
        // number to "777", then the name to "Bob". publish("555", "Ann2") changes only the name.
        if (number.value != newNumber) {
            name.value = ""
        }
        // The number goes first, so the new name never appears beside the old number.
        number.value = newNumber
        name.value = newName
    }

    /**
     * Clear both for the next call: the name first, then the number. The name goes while the
     * number is still on screen, so no instant shows a name beside a number it was not for.
     */
    fun clear(number: MutableStateFlow<String>, name: MutableStateFlow<String>) {
        name.value = ""
        number.value = ""
    }
}
