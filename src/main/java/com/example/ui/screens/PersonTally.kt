/*
 * Accumulates per-number call totals in mutable fields; private, so only this file uses it.
 */
package com.example.ui.screens

/** One phone number's running call count and total seconds. */
private class PersonTally(val phone: String) {
    /**
     * Empty until a caller assigns a name.
     */
    var name: String = ""
    var calls = 0
    var seconds = 0
}
