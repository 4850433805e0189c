/*
 * Saves a marketing template through the database's template DAO, so it must be called from a
 * coroutine.
 */
package com.example.ui.screens

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.MarketingTemplateEntity

suspend fun insertMarketingTemplate(db: WhoCallerDatabase, updatedTemplate: MarketingTemplateEntity) {
    db.marketingTemplateDao().insertTemplate(updatedTemplate)
}
