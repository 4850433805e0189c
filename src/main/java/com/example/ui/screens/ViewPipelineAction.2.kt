/*
 * A no-argument handler that gives the whole contact entity, not just its phone, to
 * onViewPipeline.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

internal class ViewPipelineAction(
    private val onViewPipeline: (BusinessContactEntity) -> Unit,
    private val contact: BusinessContactEntity
) : Function0<Unit> {
    override fun invoke() {
        onViewPipeline(contact)
    }
}
