/*
 * A no-argument callback bound to one contact; each invocation places an outgoing call to its
 * phone number, labelled with its display name.
 */
package com.example.ui.screens

import android.content.Context
import com.example.CallManager
import com.example.data.api.FamilyDirectoryContact

/** Places an outgoing call to the contact's number. */
private class CallContactAction(
    private val context: Context,
    private val contact: FamilyDirectoryContact
) : () -> Unit {
    override fun invoke() {
        CallManager.placeOutgoingCall(context, contact.phone, null, contact.displayName)
    }
}
