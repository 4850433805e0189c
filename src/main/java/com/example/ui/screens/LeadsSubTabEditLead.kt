/*
 * Binds one lead to the edit callback, so calling this with no arguments opens editing for that
 * lead.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity
import kotlin.jvm.functions.Function0

private class LeadsSubTabEditLead(private val onEditContact: (BusinessContactEntity) -> Unit, private val lead: BusinessContactEntity) : Function0<Unit> {
    override fun invoke() {
        onEditContact(lead)
    }
}
