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

/**
 * The company the person typed, for [phone]: the shown company of that name when there is one,
 * else the name kept as a new company in the phone's own list, with the number as an alias so
 * that it is suggested for that number next time. Null when the name can't be kept.
 */
private suspend fun rememberCompanyNameTypedByPerson(
    typed: String,
    phone: String,
    matches: List<BlockByCompanyPlan.Company>,
    context: Context,
): BlockCompanyCatalogue.Company? {
    matches.firstOrNull { it.name.trim().equals(typed.trim(), ignoreCase = true) }?.let {
        return BlockCompanyCatalogue.Company(it.id, it.name, it.country, it.category, it.aliases)
    }
    return try {
        BlockCompanyCatalogue.install(context)
        BlockCompanyCatalogue.rememberCompany(typed, java.util.Locale.getDefault().country, aliases = listOf(phone))
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        com.example.util.SafeLog.w("SearchBlockedCompany", "The typed company name could not be kept", e)
        null
    }
}

/** A catalogue company as the block plan's type. */
internal fun asPlanCompany(company: BlockCompanyCatalogue.Company): BlockByCompanyPlan.Company =
    BlockByCompanyPlan.Company(company.id, company.name, company.country, company.category, company.aliases)
