/*
 * Sections of the Business tab that BusinessScreen opens by name, each over the first commit's
 * own code: the contacts book (the business contacts, to call, message, open in their pipeline
 * or move to the recycle bin), the template manager (MessageTemplateManager's saved messages; the
 * apps menu's "Message Templates" entry opens it too), the marketing hub (EmailMarketingService's
 * provider settings and connection test, and the bulk broadcast to the business contacts) and the CRM settings (the company's registration with
 * the cloud, business mode and the work-lead auto-save switch). MessageTemplatePickerButton puts
 * a saved message into the SMS conversation's draft through TemplatePickerSheet.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import android.content.Context
import com.example.WhoCallerApplication
import com.example.configureBusinessDefaults
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.TemplateChannel
import com.example.data.model.BusinessContactEntity
import com.example.data.model.MessageTemplateEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.setupBusinessOrganization
import com.example.ui.components.TemplatePickerSheet
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.applyBusinessMode
import com.example.util.EmailApiProvider
import com.example.util.EmailMarketingService
import com.example.util.MessageTemplateManager
import com.example.util.OrganizationProfileSync
import com.example.util.SessionAuthManager
import com.example.util.WhatsAppCloudApiService
import com.example.util.getConfig
import com.example.util.registerOrganizationWithCloud
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.launch

/** A plain labelled text field, the one form row the Business sections use. */
@Composable
internal fun SectionField(label: String, state: MutableState<String>, singleLine: Boolean = true) {
    OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = singleLine, modifier = Modifier.fillMaxWidth())
}

/**
 * CONTACTS_BOOK: the business contacts that are not in the recycle bin, searchable by name,
 * number or company. [onRecycle] moves one to the recycle bin, [onOpen] shows its pipeline.
 */
@Composable
fun BusinessContactsBookSection(
    contacts: List<BusinessContactEntity>,
    onOpen: (BusinessContactEntity) -> Unit,
    onRecycle: (BusinessContactEntity) -> Unit,
    onCall: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    var query by rememberSaveable { mutableStateOf("") }
    val shown = contacts.filter { c -> !c.isDeleted && (query.isBlank() || listOf(c.name, c.phone, c.company).any { it.contains(query, ignoreCase = true) }) }
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            OutlinedTextField(query, { query = it }, label = { Text("Search the contacts book") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        if (shown.isEmpty()) item { Text("No business contacts yet. Enquiries that become leads are kept here.", Modifier.padding(8.dp)) }
        items(shown, key = { it.phone }) { contact ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(contact.name.ifBlank { contact.phone }, fontWeight = FontWeight.Bold)
                    Text(listOf(contact.phone, contact.company, contact.leadStatus).filter { it.isNotBlank() }.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall)
                    Row {
                        TextButton(onClick = { onCall(contact.phone) }) { Text("Call") }
                        TextButton(onClick = { launchDirectWhatsApp(context, contact.phone, "") }) { Text("WhatsApp") }
                        TextButton(onClick = { onOpen(contact) }) { Text("Pipeline") }
                        TextButton(onClick = { onRecycle(contact) }) { Text("Recycle") }
                    }
                }
            }
        }
    }
}

/** TEMPLATE_MANAGER: lists the saved messages and adds, changes and removes them. */
@Composable
fun MessageTemplateManagerSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var templates by remember { mutableStateOf<List<MessageTemplateEntity>>(emptyList()) }
    var reload by remember { mutableStateOf(0) }
    // null: no editor; id 0: a new message; else the message being changed.
    var editing by remember { mutableStateOf<MessageTemplateEntity?>(null) }
    LaunchedEffect(reload) { templates = MessageTemplateManager.listTemplates(context) }
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Button(onClick = { editing = MessageTemplateEntity(title = "", body = "") }) { Text("New template") }
        }
        if (templates.isEmpty()) item { Text("No saved messages yet.", Modifier.padding(8.dp)) }
        items(templates, key = { it.id }) { template ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(template.title, fontWeight = FontWeight.Bold)
                    Text(template.category, style = MaterialTheme.typography.labelSmall)
                    Text(template.body, style = MaterialTheme.typography.bodySmall)
                    Row {
                        TextButton(onClick = { editing = template }) { Text("Edit") }
                        TextButton(onClick = {
                            scope.launch {
                                if (MessageTemplateManager.deleteTemplate(context, template)) reload++
                            }
                        }) { Text("Delete") }
                    }
                }
            }
        }
    }
    editing?.let { template ->
        val title = remember(template) { mutableStateOf(template.title) }
        val body = remember(template) { mutableStateOf(template.body) }
        val category = remember(template) { mutableStateOf(template.category) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(if (template.id == 0L) "New template" else "Edit template") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SectionField("Title", title)
                    SectionField("Category", category)
                    SectionField("Message", body, singleLine = false)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        val saved = if (template.id == 0L) {
                            MessageTemplateManager.saveTemplate(context, title.value, body.value, category = category.value)
                        } else {
                            MessageTemplateManager.updateTemplate(context, template.copy(title = title.value, body = body.value, category = category.value))
                        }
                        if (saved == null) TronConsoleNotifier.notify(context, "A template needs a title and a message.")
                        else { editing = null; reload++ }
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } },
        )
    }
}

/**
 * The SMS conversation's "Templates" button: opens TemplatePickerSheet over the saved messages and
 * puts the one tapped into [draft], to be sent from the conversation.
 */
@Composable
fun MessageTemplatePickerButton(draft: MutableState<String>) {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    var templates by remember { mutableStateOf<List<MessageTemplateEntity>?>(null) }
    TextButton(onClick = { open = true }) { Text("Templates") }
    if (open) {
        LaunchedEffect(Unit) { templates = MessageTemplateManager.listTemplates(context) }
        TemplatePickerSheet(
            onDismiss = { open = false },
            onPick = { template, _ -> draft.value = template.body; open = false },
            templates = templates.orEmpty(),
            isLoading = templates == null,
        )
    }
}

/**
 * Sends [messageBody] ({name}, {company} and {code} filled in) to each of [recipients] over
 * [channel], four at a time, publishing progress to [progress]; returns the counts.
 */
internal suspend fun runBulkBroadcast(
    recipients: List<BusinessContactEntity>,
    channel: TemplateChannel,
    messageBody: String,
    emailSubject: String,
    waApiService: WhatsAppCloudApiService,
    emailApiService: EmailMarketingService,
    db: WhoCallerDatabase,
    context: Context,
    progress: MutableStateFlow<BroadcastProgress>,
): BroadcastOutcome = coroutineScope {
    val gate = Semaphore(4)
    val completed = AtomicInteger()
    val sent = AtomicInteger()
    val failed = AtomicInteger()
    val skipped = AtomicInteger()
    progress.value = BroadcastProgress(0, recipients.size, "Dispatching to ${recipients.size} contacts...")
    recipients.mapIndexed { index, recipient ->
        launch(Dispatchers.IO) {
            bulkBroadcastSend(gate, completed, progress, recipients.size, messageBody, recipient, channel, waApiService, db, sent, failed, skipped,
                emailApiService, emailSubject, index, context)
        }
    }.joinAll()
    BroadcastOutcome(sent.get(), failed.get(), skipped.get())
}

/**
 * MARKETING_HUB: the e-mail marketing provider's settings and its connection test, and the bulk
 * broadcast of one message to the business contacts over WhatsApp, e-mail or SMS.
 */
@Composable
fun MarketingHubSection(businessContacts: List<BusinessContactEntity>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val service = remember { EmailMarketingService(context) }
    val saved = remember { service.getConfig() }
    var provider by remember { mutableStateOf(saved.provider) }
    val apiKey = remember { mutableStateOf(saved.apiKey) }
    val fromEmail = remember { mutableStateOf(saved.fromEmail) }
    val fromName = remember { mutableStateOf(saved.fromName) }
    val replyTo = remember { mutableStateOf(saved.replyToEmail) }
    val endpoint = remember { mutableStateOf(saved.apiEndpoint) }
    val testStatus = remember { mutableStateOf("") }
    val isTesting = remember { mutableStateOf(false) }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("E-mail marketing", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            EmailApiProvider.entries.forEach { option ->
                FilterChip(selected = option == provider, onClick = { provider = option }, label = { Text(option.name.lowercase().replace('_', ' ')) })
            }
        }
        SectionField("API key", apiKey)
        SectionField("Sender e-mail", fromEmail)
        SectionField("Sender name", fromName)
        SectionField("Reply-to e-mail", replyTo)
        if (provider == EmailApiProvider.CUSTOM_SMTP_API) SectionField("API endpoint", endpoint)
        if (provider == EmailApiProvider.MAILGUN) SectionField("Sending domain", endpoint)
        Button(enabled = !isTesting.value, onClick = {
            service.saveConfig(saved.copy(provider = provider, apiKey = apiKey.value, fromEmail = fromEmail.value, fromName = fromName.value,
                replyToEmail = replyTo.value, apiEndpoint = endpoint.value))
            isTesting.value = true
            testStatus.value = ""
            scope.launch { testEmailMarketingConnection(service, testStatus, isTesting) }
        }) { Text("Save and test connection") }
        if (testStatus.value.isNotBlank()) Text(testStatus.value)
        BulkBroadcastPanel(businessContacts.filter { !it.isDeleted }, service)
    }
}

/** The broadcast form: channel, subject (e-mail), message, and the send to every contact. */
@Composable
private fun BulkBroadcastPanel(recipients: List<BusinessContactEntity>, emailService: EmailMarketingService) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { WhoCallerApplication.database(context) }
    val channel = remember { mutableStateOf(TemplateChannel.WHATSAPP) }
    val subject = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val isBroadcasting = remember { mutableStateOf(false) }
    val progressFlow = remember { MutableStateFlow(BroadcastProgress(0, 0, "")) }
    val progress = remember { mutableFloatStateOf(0f) }
    val status = remember { mutableStateOf("") }
    LaunchedEffect(progressFlow) { progressFlow.collect(BroadcastProgressCollector(progress, status)) }
    Text("Bulk broadcast", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TemplateChannel.entries.forEach { option ->
            FilterChip(selected = option == channel.value, onClick = { channel.value = option }, label = { Text(option.name) })
        }
    }
    if (channel.value == TemplateChannel.EMAIL) SectionField("Subject", subject)
    SectionField("Broadcast message ({name}, {company}, {code})", message, singleLine = false)
    Button(enabled = !isBroadcasting.value && recipients.isNotEmpty() && message.value.isNotBlank(), onClick = {
        isBroadcasting.value = true
        scope.launch(Dispatchers.IO) {
            WhatsAppCloudApiService.getConfig(context)
            broadcastAndReport(recipients, WhatsAppCloudApiService, emailService, db, context, progressFlow, channel, message, subject, isBroadcasting)
        }
    }) { Text("Send to ${recipients.size} contacts") }
    if (status.value.isNotBlank()) Text(status.value)
}

/**
 * CRM_SETTINGS: registers the company with the cloud (the owner's organisation code comes back
 * and is kept with the company profile), joins one as staff, applies business mode, and holds
 * the work-lead auto-save switch.
 */
@Composable
fun CrmSettingsSection(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val userPrefs = remember { UserPreferencesRepository(context) }
    var profile by remember { mutableStateOf(userPrefs.getOrganizationProfileSync()) }
    val role by userPrefs.businessOrgRole.collectAsState(initial = "")
    val autoSave by userPrefs.autoSaveBusinessLogsEnabled.collectAsState(initial = true)
    val company = remember { mutableStateOf(profile.companyName) }
    val businessType = remember { mutableStateOf("") }
    val industry = remember { mutableStateOf(profile.industry) }
    val address = remember { mutableStateOf(profile.address) }
    val website = remember { mutableStateOf(profile.website) }
    val taxId = remember { mutableStateOf(profile.taxId) }
    val employees = remember { mutableStateOf(profile.employeeCount.toString()) }
    var status by remember { mutableStateOf("") }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Organisation", style = MaterialTheme.typography.titleMedium)
        Text(if (profile.orgCode.isBlank()) "Not registered yet" else "Organisation code: ${profile.orgCode}" +
            if (role.isNotBlank()) " ($role)" else "")
        SectionField("Company name", company)
        SectionField("Business type", businessType)
        SectionField("Industry", industry)
        SectionField("Address", address)
        SectionField("Website", website)
        SectionField("Tax id (GSTIN)", taxId)
        SectionField("Employees", employees)
        Button(onClick = {
            status = ""
            scope.launch(Dispatchers.IO) {
                registerOrganizationWithCloud(company.value, businessType.value, industry.value, address.value, website.value, taxId.value,
                    employees.value, context) { success, message, orgCode ->
                    scope.launch {
                        if (success) {
                            setupBusinessOrganization(userPrefs)
                            val updated = profile.copy(orgCode = orgCode, companyName = company.value.trim(), industry = industry.value.trim(),
                                address = address.value.trim(), website = website.value.trim(), taxId = taxId.value.trim(),
                                employeeCount = employees.value.trim().toIntOrNull() ?: profile.employeeCount,
                                ownerEmail = SessionAuthManager.currentUser.value?.email.orEmpty().ifBlank { profile.ownerEmail })
                            userPrefs.saveOrganizationProfile(updated)
                            profile = updated
                        }
                        status = if (success) OrganizationProfileSync.message(OrganizationProfileSync.outcome(true, 200, true)) else message
                    }
                }
            }
        }) { Text("Register company") }
        TextButton(onClick = { scope.launch { configureBusinessDefaults(userPrefs); status = "This phone works as staff of the organisation." } }) {
            Text("I am staff of an organisation")
        }
        TextButton(onClick = { scope.launch { applyBusinessMode(userPrefs, context) } }) { Text("Apply business mode") }
        if (status.isNotBlank()) Text(status)
        Row(Modifier.toggleable(autoSave, onValueChange = { on -> scope.launch { AutoSaveToggle(on, context, userPrefs) } }),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Auto-save work leads from calls", Modifier.weight(1f))
            Switch(checked = autoSave, onCheckedChange = null)
        }
    }
}
