/*
 * Tries to keep the company name a person typed for a phone number, checked against the current
 * suggestions. It then updates the search screen's state based on whether the name was kept.
 */
package com.example.ui.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.util.BlockByCompanyPlan
import com.example.util.BlockCompanyCatalogue

suspend fun searchBlockedCompany(
    typed: String,
    phone: String,
    context: Context,
    onCompanyChosen: (BlockByCompanyPlan.Company) -> Unit,
    suggestions: MutableState<List<BlockByCompanyPlan.Company>>,
    companyNameCouldNotBeKept: MutableState<Boolean>,
    keptCompanyName: MutableState<String>,
    query: MutableState<String>,
    isSearching: MutableState<Boolean>,
) {
    val matches = suggestions.value
    val chosen: BlockCompanyCatalogue.Company? =
        rememberCompanyNameTypedByPerson(typed, phone, matches, context)
    // On failure, only the flag is set. The query, the suggestions and the searching state are
    // left as they were.
    if (chosen == null) {
        companyNameCouldNotBeKept.value = true
        return
    }
    // The name was kept: show it, clear the search and hand the company on.
    companyNameCouldNotBeKept.value = false
    keptCompanyName.value = chosen.name
    // The query is cleared and searching is turned off before the callback runs, so the callback
    // sees the search already closed.
    query.value = ""
    isSearching.value = false
    // Converts the catalogue entry into the plan's Company type, which the callback expects.
    onCompanyChosen(asPlanCompany(chosen))
}
