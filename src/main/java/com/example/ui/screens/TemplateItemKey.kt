/*
 * Adapts a per-template key function into a lookup by index over items. The index must be in
 * range.
 */
package com.example.ui.screens

import com.example.data.model.MarketingTemplateEntity

private class TemplateItemKey(
    private val key: (MarketingTemplateEntity) -> Any,
    private val items: List<MarketingTemplateEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
