/*
 * As an object, it gives every call site one shared instance instead of a new lambda.
 */
package com.example.ui.screens

import com.example.data.model.MarketingTemplateEntity

// Default content type for template items: every item maps to null.
private object TemplateItemNullKey : (MarketingTemplateEntity) -> Any? {
    override fun invoke(template: MarketingTemplateEntity): Any? = null
}
