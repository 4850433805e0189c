/*
 * Lists the Business hub sections as constants, from drive and mail through enquiries, sales
 * stages, staff and settings. Inserting or reordering entries shifts their ordinals and the order
 * of entries.
 */
package com.example.ui.screens

/** High-level Business hub sections. */
enum class BusinessSubTab {
    MY_DRIVE,
    CALL_LOG,
    WEBMAIL,
    MARKETPLACE_ENQUIRIES,
    CALL_ENQUIRIES,
    MAIL_ENQUIRIES,
    DIRECT_ENQUIRIES,
    ENQUIRIES,
    LEADS,
    QUOTATIONS,
    DEALS_CONTRACTS,
    ONGOING_CLIENTS,
    DELIVERY,
    AMC_CLIENTS,
    ANALYTICS,
    WORK_CALL_ANALYTICS,
    NEXT_TO_TALK,
    CONTACTS_BOOK,
    NETWORKING_BOOK,
    STAFF_DIRECTORY,
    STAFF_CALL_LOGS,
    STAFF_DEVICES,
    STAFF_GOALS_INCENTIVES,
    MARKETING_HUB,
    TEMPLATE_MANAGER,
    WHATSAPP_INBOX_API,
    WHATSAPP_BUSINESS_SETTINGS,
    CRM_SETTINGS,
    RECYCLE_BIN,
}
