/*
 * Binds one lead to the delete callback, so a no-argument call passes that lead on for deletion.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity
import kotlin.jvm.functions.Function0

private class LeadsSubTabDeleteLead(private val onDeleteLead: (BusinessContactEntity) -> Unit, private val lead: BusinessContactEntity) : Function0<Unit> {
    override fun invoke() {
        onDeleteLead(lead)
    }
}
