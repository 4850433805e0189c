/*
 * Returns a callback that overwrites activeEnquiryContact with a pair made of its two string
 * arguments.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

private fun EnquiryContactAction(activeEnquiryContact: MutableState<Pair<String, String>?>): (String, String) -> Unit {
    return { p: String, n: String -> activeEnquiryContact.value = p to n }
}
