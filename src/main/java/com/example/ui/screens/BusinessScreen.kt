/*
 * The Business (WhoCaller Work) tab: the sections of BusinessSubTab as chips, opening on the one an
 * intent asked for (the staff section for navigate_to=STAFF_MANAGEMENT). The record-to-cash
 * pipeline (enquiries, leads, quotations, deals, current clients, delivery, AMC clients), the
 * networking book and the recycle bin are the sub-tabs in this package; this screen holds their
 * data (CloudBusinessCrmManager's book, the enquiry and networking tables) and opens the pipeline
 * dialogs their buttons ask for, writing the answers back to the contact. The call-log and work
 * analytics sections show the work call analytics of the call history, "next to talk" the business
 * contacts to call next (WorkNextToTalk), analytics the Doom AI call analytics and "my drive" the
 * WhoCaller drive.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.WhoCallerApplication
import com.example.data.model.BusinessContactEntity
import com.example.data.model.CallLogEntity
import com.example.data.model.EnquiryEntity
import com.example.data.model.EnquirySource
import com.example.data.model.EnquiryStatus
import com.example.data.model.LeadStatusConstants
import com.example.data.model.NetworkingContactEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.CrmSharedWorkspaceSync
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.UniversalContactPickerDialog
import com.example.util.CloudBusinessCrmManager
import com.example.util.CrmPipelineBoard
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.launch

/** The enquiry source each enquiries section lists; ENQUIRIES lists them all. */
private val ENQUIRY_SECTION_SOURCE = mapOf(
    BusinessSubTab.CALL_ENQUIRIES to EnquirySource.CALL,
    BusinessSubTab.MAIL_ENQUIRIES to EnquirySource.MAIL,
    BusinessSubTab.DIRECT_ENQUIRIES to EnquirySource.DIRECT,
    BusinessSubTab.MARKETPLACE_ENQUIRIES to EnquirySource.MARKETPLACE,
)

@Composable
fun BusinessScreen(
    initialSection: BusinessSubTab?,
    callLogs: List<CallLogEntity>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onCall: (String) -> Unit = {},
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val db = remember { WhoCallerApplication.database(context) }
    val userPrefs = remember { UserPreferencesRepository(context) }
    val businessContacts by CloudBusinessCrmManager.businessContacts.collectAsState()
    val recycledContacts by CloudBusinessCrmManager.recycledContacts.collectAsState()
    val enquiries by remember { db.enquiryDao().getAllEnquiries() }.collectAsState(initial = emptyList())
    val recycledEnquiries by remember { db.enquiryDao().getRecycledEnquiries() }.collectAsState(initial = emptyList())
    val networkingContacts by remember { db.networkingDao().getAllNetworkingContacts() }.collectAsState(initial = emptyList())
    val orgRole by userPrefs.businessOrgRole.collectAsState(initial = "")
    var workspaceShared by remember { mutableStateOf(CrmSharedWorkspaceSync.isEnabled(context)) }
    val activeOrgId = if (workspaceShared) remember { userPrefs.getOrganizationProfileSync().orgCode } else ""
    var section by rememberSaveable(initialSection) { mutableStateOf(initialSection ?: BusinessSubTab.CALL_LOG) }

    // The dialogs the sub-tabs open; each holds the contact it acts on while it shows.
    val dashboardContact = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val quotationContact = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val closeDealContact = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val dispatchContact = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val approveContact = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val failedContact = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val amcContact = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val amc360Contact = remember { mutableStateOf<BusinessContactEntity?>(null) }
    val enquiryFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    val pickEnquiryContact = remember { mutableStateOf(false) }
    val showAddNetworkingDialog = remember { mutableStateOf(false) }
    val editingNetworkingContact = remember { mutableStateOf<NetworkingContactEntity?>(null) }
    val showConsent = remember { mutableStateOf(false) }

    val contactMap = remember(businessContacts) { businessContacts.associateBy { PhoneNumberNormalizer.normalize(it.phone) } }
    fun inStage(stages: Set<String>) = businessContacts.filter { CrmPipelineBoard.belongsToStage(it.leadStatus, it.isLead, stages) }
    val notify: (String) -> Unit = { TronConsoleNotifier.notify(context, it) }
    val moveStage: (BusinessContactEntity, String) -> Unit = { contact, stage ->
        CloudBusinessCrmManager.updateLeadStatus(context, contact.phone, isLead = true, status = stage, onError = notify)
    }
    val save: (BusinessContactEntity) -> Unit = { CloudBusinessCrmManager.saveContact(context, it, onError = notify) }
    val logActivity: (BusinessContactEntity) -> Unit = {
        CloudBusinessCrmManager.updateLastContacted(context, it.phone, System.currentTimeMillis(), onError = notify)
    }
    val recycle: (BusinessContactEntity) -> Unit = { scope.launch { deleteBusinessContact(context, it, db, userPrefs) } }
    // Adds a "#Tag" to the contact's tags, or takes it off when [toggle] and it is there.
    fun tag(contact: BusinessContactEntity, tag: String, toggle: Boolean = false) {
        val tags = contact.tags.split(",").map { it.trim() }.filter { it.isNotBlank() }
        val updated = if (tag in tags) (if (toggle) tags - tag else tags) else tags + tag
        CloudBusinessCrmManager.updateTags(context, contact.phone, updated.joinToString(", "), onError = notify)
    }

    Column(modifier.fillMaxSize()) {
        Text("WhoCaller Work", Modifier.padding(16.dp), style = MaterialTheme.typography.headlineSmall)
        LazyRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(BusinessSubTab.entries) { tab ->
                FilterChip(selected = tab == section, onClick = { section = tab },
                    label = { Text(tab.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }) })
            }
        }
        val body = Modifier.weight(1f)
        when (section) {
            BusinessSubTab.CALL_LOG, BusinessSubTab.WORK_CALL_ANALYTICS -> WorkCallAnalytics(callLogs, body)
            BusinessSubTab.NEXT_TO_TALK -> WorkNextToTalk(businessContacts, callLogs, onCall = { phone, _ -> onCall(phone) }, body)
            BusinessSubTab.ANALYTICS -> DoomAiCallAnalyticsScreen(body)
            BusinessSubTab.MY_DRIVE -> WhoCallerDriveScreen(onBack = { section = BusinessSubTab.CALL_LOG })
            BusinessSubTab.ENQUIRIES, BusinessSubTab.CALL_ENQUIRIES, BusinessSubTab.MAIL_ENQUIRIES,
            BusinessSubTab.DIRECT_ENQUIRIES, BusinessSubTab.MARKETPLACE_ENQUIRIES -> {
                val source = ENQUIRY_SECTION_SOURCE[section]
                EnquiriesSubTab(
                    enquiries = if (source == null) enquiries else enquiries.filter { EnquirySource.getDisplayName(it.source) == EnquirySource.getDisplayName(source) },
                    activeOrgId = activeOrgId,
                    onStageChange = { stage -> BusinessSubTab.entries.firstOrNull { it.name == stage }?.let { section = it } },
                    onAddInteraction = { pickEnquiryContact.value = true },
                    onUpdateEnquiry = { enquiry, status ->
                        scope.launch {
                            if (status == EnquiryStatus.CONVERTED_LEAD) {
                                convertEnquiryToLead(enquiry, contactMap, businessContacts, db, context, scope)
                            }
                            db.enquiryDao().updateStatus(enquiry.id, status)
                        }
                    },
                    onDeleteEnquiry = { scope.launch { moveEnquiryToRecycleBin(db, it, context, userPrefs) } },
                    onOpenCrmHub = { enquiry ->
                        dashboardContact.value = contactMap[PhoneNumberNormalizer.normalize(enquiry.phone)]
                            ?: BusinessContactEntity(phone = enquiry.phone, name = enquiry.name, company = enquiry.company)
                    },
                    onSendMessage = { launchDirectWhatsApp(context, it, "") },
                    onContactPerson = { onCall(it.phone) },
                    modifier = body,
                )
            }
            BusinessSubTab.LEADS -> {
                val leads = inStage(CrmPipelineBoard.LEAD_STAGES)
                LeadsSubTab(
                    leads = leads,
                    allLeadTags = listOf("All") + leads.flatMap { it.tags.split(",") }.map { it.trim() }.filter { it.isNotBlank() }.distinct(),
                    onToggleFavorite = {},
                    onUpdateLabel = moveStage,
                    onViewDashboard = { dashboardContact.value = it },
                    onLogActivity = { lead, kind -> logActivity(lead); if (kind == "CALL") onCall(lead.phone) else launchDirectWhatsApp(context, lead.phone, "") },
                    onConvertToQuotation = { quotationContact.value = it },
                    onConfirmLeadLoss = { moveStage(it, LeadStatusConstants.CLOSED_LOST) },
                    onPreviewModeSelect = { dashboardContact.value = it },
                    onPreviewModeBackChip = {},
                    modifier = body,
                )
            }
            BusinessSubTab.QUOTATIONS -> QuotationsSubTab(
                quotations = inStage(CrmPipelineBoard.QUOTATION_STAGES),
                onViewDashboard = { dashboardContact.value = it },
                onEditQuotation = { quotationContact.value = it },
                onSendDocument = {
                    launchDirectWhatsApp(context, it.phone, "Quotation ${it.quotationNumber}: ${CrmPipelineBoard.feeLabel(it.quotationAmount)}\n${it.quotationNotes}".trim())
                },
                onMoveStage = { contact, _ -> moveStage(contact, LeadStatusConstants.DEAL_CONTRACT) },
                onCloseDeal = { closeDealContact.value = it },
                onLogActivity = logActivity,
                onMarkLoss = { moveStage(it, LeadStatusConstants.CLOSED_LOST) },
                onPreviewModeSelect = { quotationContact.value = it },
                modifier = body,
            )
            BusinessSubTab.DEALS_CONTRACTS -> DealsAndContractsSubTab(
                deals = inStage(CrmPipelineBoard.DEAL_STAGES),
                onViewDashboard = { dashboardContact.value = it },
                onViewContract = { tag(it, "#ESignApproved", toggle = true) },
                onAttachSignedContract = { tag(it, "#AgreementUploaded") },
                onVerifyPO = { tag(it, "#InvoiceUploaded") },
                onAssignEngineer = { dashboardContact.value = it },
                onMovetoDispatch = moveStage,
                onViewQuotation = { quotationContact.value = it },
                onLogActivity = logActivity,
                modifier = body,
                onCall = onCall,
            )
            BusinessSubTab.ONGOING_CLIENTS -> CurrentClientsSubTab(
                currentClients = inStage(CrmPipelineBoard.CLIENT_STAGES),
                onViewDashboard = { dashboardContact.value = it },
                onManageSiteTeam = { dashboardContact.value = it },
                onGenerateInvoice = { client, due -> generateClientInvoice(context, client, due) },
                onLogActivity = logActivity,
                onApproveDelivery = { if (it.deliveryDocketNo.isBlank()) dispatchContact.value = it else approveContact.value = it },
                onReportDeliveryFailed = { failedContact.value = it },
                modifier = body,
            )
            BusinessSubTab.DELIVERY -> DeliverySubTab(
                dispatches = businessContacts.filter {
                    (it.deliveryDocketNo.isNotBlank() || it.deliveryStatus.isNotBlank() ||
                        CrmPipelineBoard.belongsToStage(it.leadStatus, it.isLead, CrmPipelineBoard.DELIVERY_STAGES)) &&
                        !CrmPipelineBoard.belongsToStage(it.leadStatus, it.isLead, CrmPipelineBoard.AMC_STAGES)
                },
                onViewDashboard = { dashboardContact.value = it },
                onApproveDelivery = {
                    save(it.copy(deliveryStatus = LeadStatusConstants.DELIVERY_APPROVED, deliveredTimestamp = System.currentTimeMillis(),
                        leadStatus = LeadStatusConstants.DELIVERED))
                },
                onReportDeliveryFailed = { contact, reason ->
                    save(contact.copy(deliveryStatus = LeadStatusConstants.DELIVERY_FAILED, deliveryNotes = reason))
                },
                onLogActivity = { enquiryFor.value = it.phone to it.name },
                onTrackRider = { dashboardContact.value = it },
                onPreviewModeSelect = { amcContact.value = it },
                modifier = body,
                onCall = onCall,
            )
            BusinessSubTab.AMC_CLIENTS -> AmcClientsSubTab(
                amcClients = businessContacts.filter { it.isAmcClient || CrmPipelineBoard.belongsToStage(it.leadStatus, it.isLead, CrmPipelineBoard.AMC_STAGES) },
                onViewDashboard = { dashboardContact.value = it },
                onAddService = { enquiryFor.value = it.phone to it.name },
                onManageAmc = { client, action ->
                    if (action == "REMOVE") save(client.copy(isAmcClient = false, amcStatus = "CANCELLED")) else amcContact.value = client
                },
                onLogActivity = logActivity,
                allEnquiries = enquiries,
                onReportGeneric = { dashboardContact.value = it },
                onPreviewModeSelect = { dashboardContact.value = it },
                modifier = body,
                onCall = onCall,
            )
            BusinessSubTab.NETWORKING_BOOK -> BusinessNetworkingSubTab(
                networkingContacts = networkingContacts,
                activeOrgId = activeOrgId,
                onAddNetworkingContact = { showAddNetworkingDialog.value = true },
                onToggleUnlock = {
                    workspaceShared = !workspaceShared
                    CrmSharedWorkspaceSync.setEnabled(context, workspaceShared)
                },
                onUnlock = { showConsent.value = true },
                onRevoke = { _, _ -> workspaceShared = false; CrmSharedWorkspaceSync.setEnabled(context, false) },
                onSetStage = {},
                onEdit = { editingNetworkingContact.value = it },
                onDelete = { scope.launch { deleteContactAndSnapshot(db, it, context, userPrefs) } },
                modifier = body,
                onCall = onCall,
            )
            BusinessSubTab.RECYCLE_BIN -> RecycleBinSubTab(
                recycledContacts = recycledContacts,
                recycledEnquiries = recycledEnquiries,
                onRestoreContact = { scope.launch { RestoreContactAction(context, it, db, userPrefs) } },
                onRestoreEnquiry = { scope.launch { RestoreEnquiryAction(db, it, context, userPrefs) } },
                onPermanentDeleteContact = { scope.launch { deleteBusinessContactPermanently(context, it, db, userPrefs) } },
                onPermanentDeleteEnquiry = { scope.launch { deleteEnquiryPermanently(db, it, context, userPrefs) } },
                onEmptyRecycleBin = { scope.launch { purgeRecycleBin(context, db, userPrefs) } },
                modifier = body,
            )
            BusinessSubTab.STAFF_DIRECTORY -> StaffDirectorySection(onCall, body)
            BusinessSubTab.STAFF_CALL_LOGS -> StaffCallLogsSection(body)
            BusinessSubTab.STAFF_DEVICES -> StaffDevicesSection(callLogs, onSection = { section = it }, body)
            BusinessSubTab.STAFF_GOALS_INCENTIVES -> StaffGoalsSection(body)
            BusinessSubTab.CONTACTS_BOOK -> BusinessContactsBookSection(businessContacts, onOpen = { dashboardContact.value = it }, onRecycle = recycle, onCall = onCall, modifier = body)
            BusinessSubTab.TEMPLATE_MANAGER -> MessageTemplateManagerSection(body)
            BusinessSubTab.MARKETING_HUB -> MarketingHubSection(businessContacts, body)
            BusinessSubTab.CRM_SETTINGS -> CrmSettingsSection(body)
            BusinessSubTab.WEBMAIL -> com.example.ui.components.BusinessWebmailSection(body)
            BusinessSubTab.WHATSAPP_INBOX_API -> WhatsAppInboxSection(businessContacts, body)
            BusinessSubTab.WHATSAPP_BUSINESS_SETTINGS -> WhatsAppBusinessSettingsSection(body)
            else -> Text(section.name.lowercase().replace('_', ' '), Modifier.padding(16.dp))
        }
    }

    BusinessPipelineDialogs(
        enquiries, dashboardContact, quotationContact, closeDealContact, dispatchContact, approveContact, failedContact,
        amcContact, amc360Contact, moveStage, save, onSection = { section = it },
    )
    if (pickEnquiryContact.value) {
        UniversalContactPickerDialog(
            onDismiss = { pickEnquiryContact.value = false },
            onContactSelected = { name, phone -> pickEnquiryContact.value = false; enquiryFor.value = phone to name },
            title = "New enquiry from",
        )
    }
    enquiryFor.value?.let { (phone, name) ->
        AddEnquiryDialog(
            contactId = phone,
            contactName = name,
            defaultMode = ENQUIRY_SECTION_SOURCE[section] ?: EnquirySource.CALL,
            onDismiss = { enquiryFor.value = null },
            onAdd = { title, requirement, budget, source, enquiryPhone, enquiryName, company ->
                enquiryFor.value = null
                val norm = PhoneNumberNormalizer.normalize(enquiryPhone).ifBlank { enquiryPhone }
                val enquiry = EnquiryEntity(
                    phone = norm, name = enquiryName, company = company,
                    title = title, requirement = requirement, budget = budget, source = source,
                )
                scope.launch {
                    val numbered = enquiry.copy(enquiryNumber = EnquiryEntity.generateEnquiryNumber(db.enquiryDao().getAllEnquiryNumbers()))
                    saveEnquiryAndSync(db, numbered, context, norm, contactMap, businessContacts, enquiryName, company)
                }
            },
        )
    }
    if (showAddNetworkingDialog.value) {
        AddNetworkingContactDialog(
            onDismiss = { showAddNetworkingDialog.value = false },
            onSave = { phone, name, company, category, service, notes ->
                scope.launch { addNetworkingContact(phone, name, company, category, service, notes, db, context, showAddNetworkingDialog) }
            },
        )
    }
    editingNetworkingContact.value?.let { target ->
        EditNetworkingContactDialog(
            targetContact = target,
            onDismiss = { editingNetworkingContact.value = null },
            onUpdate = { scope.launch { updateNetworkingContact(db, it, context, editingNetworkingContact) } },
        )
    }
    if (showConsent.value) {
        BusinessModeConsentDialog(
            activeOrgId = activeOrgId,
            activeOrgRole = orgRole,
            onConfirm = { showConsent.value = false; workspaceShared = true; CrmSharedWorkspaceSync.setEnabled(context, true) },
            onDismiss = { showConsent.value = false },
            onRevoke = { showConsent.value = false; workspaceShared = false; CrmSharedWorkspaceSync.setEnabled(context, false) },
        )
    }
}

/**
 * The pipeline dialogs of [BusinessScreen]: each shows while its state holds a contact and writes
 * what was typed back to that contact through [save] or [moveStage].
 */
@Composable
private fun BusinessPipelineDialogs(
    enquiries: List<EnquiryEntity>,
    dashboardContact: MutableState<BusinessContactEntity?>,
    quotationContact: MutableState<BusinessContactEntity?>,
    closeDealContact: MutableState<BusinessContactEntity?>,
    dispatchContact: MutableState<BusinessContactEntity?>,
    approveContact: MutableState<BusinessContactEntity?>,
    failedContact: MutableState<BusinessContactEntity?>,
    amcContact: MutableState<BusinessContactEntity?>,
    amc360Contact: MutableState<BusinessContactEntity?>,
    moveStage: (BusinessContactEntity, String) -> Unit,
    save: (BusinessContactEntity) -> Unit,
    onSection: (BusinessSubTab) -> Unit,
) {
    val now = { System.currentTimeMillis() }
    dashboardContact.value?.let { contact ->
        ContactFullPipelineViewerDialog(
            contact = contact,
            enquiries = enquiries,
            onDismiss = { dashboardContact.value = null },
            onSetContactStage = { moveStage(contact, it); dashboardContact.value = null },
            onNavigateToEnquiries = { _, _ -> dashboardContact.value = null; onSection(BusinessSubTab.ENQUIRIES) },
            onNavigateToCampaigns = { _, _ -> dashboardContact.value = null; onSection(BusinessSubTab.MARKETING_HUB) },
        )
    }
    quotationContact.value?.let { contact ->
        SendQuotationDialog(contact, onDismiss = { quotationContact.value = null }, onConfirm = { amount, notes ->
            quotationContact.value = null
            save(contact.copy(isLead = true, leadStatus = LeadStatusConstants.QUOTATION_SENT, quotationAmount = amount, quotationNotes = notes,
                quotationSentTimestamp = now()))
        })
    }
    closeDealContact.value?.let { contact ->
        CloseDealDialog(contact, onDismiss = { closeDealContact.value = null }, onConfirm = { closed, advance ->
            closeDealContact.value = null
            save(contact.copy(leadStatus = LeadStatusConstants.DEAL_CLOSED, closedDealAmount = closed, advancePaidAmount = advance,
                dealClosedTimestamp = now()))
        })
    }
    dispatchContact.value?.let { contact ->
        DispatchDeliveryDialog(contact, onDismiss = { dispatchContact.value = null }, onConfirm = { docket, notes ->
            dispatchContact.value = null
            save(contact.copy(deliveryDocketNo = docket, deliveryNotes = notes, deliveryStatus = LeadStatusConstants.DELIVERY_PENDING_APPROVAL))
        })
    }
    approveContact.value?.let { contact ->
        ApproveDeliveryDialog(contact, onDismiss = { approveContact.value = null }, onConfirm = { remarks, enrolInAmc ->
            approveContact.value = null
            save(contact.copy(deliveryStatus = LeadStatusConstants.DELIVERY_APPROVED, deliveredTimestamp = now(), deliveryNotes = remarks.ifBlank { contact.deliveryNotes },
                leadStatus = if (enrolInAmc) LeadStatusConstants.AMC_CLIENT else LeadStatusConstants.DELIVERED, isAmcClient = enrolInAmc || contact.isAmcClient))
        })
    }
    failedContact.value?.let { contact ->
        ReportDeliveryFailedDialog(contact, onDismiss = { failedContact.value = null }, onConfirm = { reason, deadline ->
            failedContact.value = null
            save(contact.copy(deliveryStatus = LeadStatusConstants.DELIVERY_FAILED, deliveryNotes = reason, deliveryDeadline = deadline))
        })
    }
    amcContact.value?.let { contact ->
        ManageAmcDialog(contact, onDismiss = { amcContact.value = null }, onConfirm = { fee, renewal ->
            amcContact.value = null
            save(contact.copy(isAmcClient = true, leadStatus = LeadStatusConstants.AMC_CLIENT, amcAnnualFee = fee, amcRenewalDate = renewal,
                amcStatus = "ACTIVE"))
        }, onOpen360 = { amcContact.value = null; amc360Contact.value = contact })
    }
    amc360Contact.value?.let { contact ->
        Amc360ViewDialog(contact, enquiries, onDismiss = { amc360Contact.value = null }, onExportPdf = { amc360Contact.value = null })
    }
}
