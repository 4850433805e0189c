/*
 * Stores the given phone and name as the active enquiry contact, overwriting whatever pair the
 * shared state held.
 */
package com.example.ui.screens

import kotlin.Pair

private class SetActiveEnquiryContact(
    private val activeEnquiryContact: androidx.compose.runtime.MutableState<Pair<String, String>?>
) : kotlin.jvm.functions.Function2<String, String, Unit> {
    override fun invoke(phone: String, name: String) {
        activeEnquiryContact.value = phone to name
    }
}
