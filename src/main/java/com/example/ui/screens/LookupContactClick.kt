/*
 * Click handler that stores the captured contact's phone and name as the lookup target, replacing
 * any previous value.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

class LookupContactClick(
    private val contact: CallerEntity,
    private val lookupContact: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        lookupContact.value = Pair(contact.phone, contact.name)
    }
}
