/*
 * The rules part of the Blocked tab, each read by WhoCallerCallScreeningService: number prefixes,
 * caller-name keywords, all international calls, numbers blocked with their category (someone the
 * person knows, or a company from the shared list, whose name phrases then block its callers by
 * name too), and the imports from the phone's own block list. Each rule is set, listed and
 * removed here.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.data.repository.UserPreferencesRepository
import com.example.saveBlockCategoryRule
import com.example.ui.components.asPlanCompany
import com.example.ui.components.searchBlockedCompany
import com.example.util.BlockByCompanyPlan
import com.example.util.BlockCategoryRules
import com.example.util.BlockCompanyCatalogue
import com.example.util.SafeLog
import com.example.util.SystemBlockList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** The block rules, shown above the blocked numbers. [onBlock] blocks one number in the app. */
@Composable
internal fun BlockRulesSection(
    prefs: UserPreferencesRepository,
    onBlock: (String) -> Unit,
    phoneBlockList: MutableState<SystemBlockList.PhoneBlockList?>,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val prefixes by prefs.blockedPrefixes.collectAsState(initial = emptySet())
    val patterns by prefs.blockedNamePatterns.collectAsState(initial = emptySet())
    val international by prefs.blockInternationalCalls.collectAsState(initial = false)
    val imported = remember { mutableStateOf<Int?>(null) }

    Column(Modifier.padding(16.dp)) {
        Text("Block rules", style = MaterialTheme.typography.titleMedium)
        RuleList("Number prefix", prefixes, { scope.launch { prefs.addBlockedPrefix(it) } }) {
            scope.launch { prefs.removeBlockedPrefix(it) }
        }
        RuleList("Caller name keyword", patterns, { scope.launch { prefs.addBlockedNamePattern(it) } }) {
            scope.launch { prefs.setBlockedNamePatterns(patterns - it) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Block all international calls", Modifier.weight(1f))
            Switch(international, { scope.launch { prefs.setBlockInternationalCalls(it) } })
        }
        BlockNumbersCard(prefs, onBlock, phoneBlockList)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = {
                scope.launch { SystemBlockList.blockedNumbers(context).also { imported.value = it.size }.forEach(onBlock) }
            }) { Text("Import the phone's block list") }
            imported.value?.let { Text("$it imported", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** A list of rule values with a field that adds one and a remove action on each. */
@Composable
private fun RuleList(label: String, values: Set<String>, onAdd: (String) -> Unit, onRemove: (String) -> Unit) {
    val typed = remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(typed.value, { typed.value = it }, Modifier.weight(1f), label = { Text(label) }, singleLine = true)
        TextButton(onClick = { onAdd(typed.value); typed.value = "" }, enabled = typed.value.isNotBlank()) { Text("Add") }
    }
    values.sorted().forEach { value ->
        CallerListRow(value, label, {}) { RowAction(Icons.Default.Delete, "Remove $value") { onRemove(value) } }
    }
}

/**
 * Blocks one or more typed or pasted numbers under one category: someone the person knows (with
 * the name they know them by) or a company from the list, searched by name or suggested for the
 * number; a typed name the list lacks is kept as a new company.
 */
@Composable
private fun BlockNumbersCard(
    prefs: UserPreferencesRepository,
    onBlock: (String) -> Unit,
    phoneBlockList: MutableState<SystemBlockList.PhoneBlockList?>,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val numbers = remember { mutableStateOf("") }
    val category = remember { mutableStateOf(BlockCategoryRules.Category.PERSONAL) }
    val label = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val isSearching = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf<List<BlockByCompanyPlan.Company>?>(null) }
    val matches = remember { mutableStateOf<List<BlockByCompanyPlan.Company>?>(null) }
    val shown = remember { mutableStateOf<List<BlockByCompanyPlan.Company>>(emptyList()) }
    val picked = remember { mutableStateOf<BlockByCompanyPlan.Company?>(null) }
    val notKept = remember { mutableStateOf(false) }
    val keptName = remember { mutableStateOf("") }
    val firstNumber = parsePhoneList(numbers.value).firstOrNull().orEmpty()

    if (category.value == BlockCategoryRules.Category.BUSINESS) {
        LaunchedEffect(firstNumber) { suggestions.value = companiesOrEmpty { BlockCompanyCatalogue.suggestFor(firstNumber) } }
        LaunchedEffect(query.value) {
            matches.value = null
            if (query.value.isNotBlank()) matches.value = companiesOrEmpty { BlockCompanyCatalogue.search(query.value) }
        }
    }

    Column(Modifier.padding(vertical = 8.dp)) {
        Text("Block numbers", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(numbers.value, { numbers.value = it }, Modifier.fillMaxWidth(), label = { Text("Numbers (one or more)") })
        Row {
            BlockCategoryRules.Category.entries.forEach { kind ->
                FilterChip(category.value == kind, { category.value = kind }, label = { Text(kind.displayName) }, modifier = Modifier.padding(end = 8.dp))
            }
        }
        if (category.value == BlockCategoryRules.Category.PERSONAL) {
            OutlinedTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), label = { Text(category.value.displayHint) }, singleLine = true)
        } else {
            picked.value?.let { Text("Company: ${it.name}") }
            OutlinedTextField(query.value, { query.value = it; isSearching.value = true }, Modifier.fillMaxWidth(),
                label = { Text(category.value.displayHint) }, singleLine = true)
            when (val picker = BlockByCompanyPlan.pickerFor(query.value, suggestions.value, matches.value)) {
                BlockByCompanyPlan.Picker.ListNotReached -> Text("Looking the companies up…", style = MaterialTheme.typography.bodySmall)
                BlockByCompanyPlan.Picker.NoCompanyForThisNumber -> Text("No company is known for this number.", style = MaterialTheme.typography.bodySmall)
                BlockByCompanyPlan.Picker.NoCompanyWithThatName -> Text("No company with that name.", style = MaterialTheme.typography.bodySmall)
                is BlockByCompanyPlan.Picker.Suggested -> CompanyRows(picker.companies, shown) { picked.value = it; query.value = "" }
                is BlockByCompanyPlan.Picker.Matches -> CompanyRows(picker.companies, shown) { picked.value = it; query.value = "" }
            }
            if (query.value.isNotBlank()) {
                TextButton(onClick = {
                    scope.launch {
                        searchBlockedCompany(query.value.trim(), firstNumber, context, { picked.value = it }, shown, notKept, keptName, query, isSearching)
                    }
                }) { Text("Keep \"${query.value.trim()}\" as a new company") }
            }
            if (notKept.value) Text("The company name could not be kept.", color = MaterialTheme.colorScheme.error)
        }
        Button(
            onClick = {
                val text = numbers.value
                val decision = if (category.value == BlockCategoryRules.Category.PERSONAL) {
                    BlockByCompanyPlan.personalDecision(label.value)
                } else {
                    BlockByCompanyPlan.companyDecision(picked.value?.let { BlockByCompanyPlan.Choice.Picked(it) } ?: BlockByCompanyPlan.Choice.WithoutCompany)
                }
                val entry = BlockCategoryRules.Entry(category.value, decision.label, decision.companyId, decision.companyName)
                val company = picked.value.takeIf { decision.isBusiness }
                scope.launch {
                    ImportBlockedNumbersAction(parsePhoneList(text), entry, { parsePhoneList(it).forEach(onBlock) }, text, context, phoneBlockList)()
                    // A company's name phrases block its callers by name as well.
                    company?.let { BlockByCompanyPlan.patternsFor(it).forEach { phrase -> prefs.addBlockedNamePattern(phrase) } }
                }
                numbers.value = ""; label.value = ""; picked.value = null
            },
            enabled = parsePhoneList(numbers.value).isNotEmpty(),
        ) { Text("Block") }
    }
}

@Composable
private fun CompanyRows(
    companies: List<BlockByCompanyPlan.Company>,
    shown: MutableState<List<BlockByCompanyPlan.Company>>,
    onPick: (BlockByCompanyPlan.Company) -> Unit,
) {
    LaunchedEffect(companies) { shown.value = companies }
    companies.forEach { company ->
        Text(company.name, Modifier.fillMaxWidth().clickable { onPick(company) }.padding(vertical = 6.dp))
    }
}

/** The companies a catalogue call answers, as the plan's type; empty when the list can't be reached. */
private suspend fun companiesOrEmpty(read: suspend () -> List<BlockCompanyCatalogue.Company>): List<BlockByCompanyPlan.Company> =
    try {
        read().map(::asPlanCompany)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SafeLog.w("BlockRulesSection", "The company list could not be read", e)
        emptyList()
    }

/**
 * The phone numbers in pasted text: one per line, comma or semicolon, each kept as its digits
 * with a leading "+" when it had one; pieces with fewer than three digits are dropped, and a
 * number given twice is kept once.
 */
internal fun parsePhoneList(text: String): List<String> =
    text.split('\n', ',', ';').mapNotNull { piece ->
        val trimmed = piece.trim()
        val digits = trimmed.filter(Char::isDigit)
        if (digits.length < 3) null else (if (trimmed.startsWith("+")) "+" else "") + digits
    }.distinct()
