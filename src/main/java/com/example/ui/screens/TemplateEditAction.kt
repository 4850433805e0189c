/*
 * Wraps an edit callback and one template into a no-argument handler that forwards that template.
 */
package com.example.ui.screens

import com.example.data.model.MarketingTemplateEntity

private class TemplateEditAction(
    private val onEditTemplate: (MarketingTemplateEntity) -> Unit,
    private val template: MarketingTemplateEntity
) : () -> Unit {
    override fun invoke() {
        onEditTemplate(template)
    }
}
