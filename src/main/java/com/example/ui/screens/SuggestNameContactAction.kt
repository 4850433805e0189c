/*
 * Returns a callback that stores its two string arguments, in order, as the pair held by
 * activeSuggestNameContact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

private fun SuggestNameContactAction(activeSuggestNameContact: MutableState<Pair<String, String>?>): (String, String) -> Unit {
    return { p: String, n: String -> activeSuggestNameContact.value = p to n }
}
