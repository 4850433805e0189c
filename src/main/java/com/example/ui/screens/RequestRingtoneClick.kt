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

/** Names [contact] (phone, name) as the target of the ringtone picker; the picker reads the state. */
private fun requestSetRingtone(ringtoneTarget: MutableState<Pair<String, String>?>, contact: CallerEntity) {
    ringtoneTarget.value = contact.phone to contact.name
}

/** requestSetRingtone as a one-argument callback with [ringtoneTarget] already bound. */
private fun RingtoneContactAction(ringtoneTarget: MutableState<Pair<String, String>?>): (CallerEntity) -> Unit {
    return { c: CallerEntity -> requestSetRingtone(ringtoneTarget, c) }
}
