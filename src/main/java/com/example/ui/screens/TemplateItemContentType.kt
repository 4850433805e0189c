/*
 * Adapts a per-template content-type function into a lookup by index over items and returns its
 * result, including null.
 */
package com.example.ui.screens

import com.example.data.model.MarketingTemplateEntity

private class TemplateItemContentType(
    private val contentType: (MarketingTemplateEntity) -> Any?,
    private val items: List<MarketingTemplateEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
