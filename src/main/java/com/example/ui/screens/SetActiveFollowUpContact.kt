/*
 * Records a phone and name pair as the active follow-up contact in shared Compose state, replacing
 * any earlier pair.
 */
package com.example.ui.screens

import kotlin.Pair

private class SetActiveFollowUpContact(
    private val activeFollowUpContact: androidx.compose.runtime.MutableState<Pair<String, String>?>
) : kotlin.jvm.functions.Function2<String, String, Unit> {
    override fun invoke(phone: String, name: String) {
        activeFollowUpContact.value = phone to name
    }
}
