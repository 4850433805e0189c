/*
 * Binds one contact to the pipeline-view callback as a no-argument function, so invoking it passes
 * that contact.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class ContactBookViewAction(
    private val onViewPipeline: (BusinessContactEntity) -> Unit,
    private val contact: BusinessContactEntity
) : () -> Unit {

    override fun invoke() {
        onViewPipeline(contact)
    }
}
