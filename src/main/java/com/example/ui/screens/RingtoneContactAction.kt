/*
 * Wraps requestSetRingtone in a one-argument callback with ringtoneTarget already bound, so
 * callers supply only the contact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity

private fun RingtoneContactAction(ringtoneTarget: MutableState<Pair<String, String>?>): (CallerEntity) -> Unit {
    return { c: CallerEntity -> requestSetRingtone(ringtoneTarget, c) }
}
