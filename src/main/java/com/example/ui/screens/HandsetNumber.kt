/*
 * Private immutable record pairing a handset number with its display text, label, country and
 * origin.
 */
package com.example.ui.screens

private data class HandsetNumber(
    val number: String,
    val display: String,
    val label: String,
    val countryIso: String,
    val origin: SimNumberOrigin
) {
}
