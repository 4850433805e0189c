/*
 * Returns a two-string callback whose arguments, in the given order, replace the pair held in
 * activeFollowUpContact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

private fun FollowUpContactAction(activeFollowUpContact: MutableState<Pair<String, String>?>): (String, String) -> Unit {
    return { p: String, n: String -> activeFollowUpContact.value = p to n }
}
