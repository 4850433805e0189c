/*
 * Turns a contact click into a requestSetRingtone call, passing the shared ringtone target state
 * along with the clicked contact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

class RequestRingtoneClick(
    private val ringtoneTargetContact: MutableState<Pair<String, String>?>
) : (CallerEntity) -> Unit {
    override fun invoke(contact: CallerEntity) {
        requestSetRingtone(ringtoneTargetContact, contact)
    }
}
