/*
 * Bundles the callbacks for a personal app menu, one no-argument lambda per entry, so the menu can
 * trigger actions without knowing how they are carried out.
 */
package com.example.ui.components

/**
 * Most lambdas are required, while the five nullable ones default to null and can be omitted. The
 * two selection predicates default to returning false, so Marketplace and Files count as
 * unselected unless the caller supplies a check.
 */
data class PersonalAppMenuActions(
    val toggleTronAi: () -> Unit,
    val openBluetoothFinder: () -> Unit,
    val openScratchVoucher: () -> Unit,
    val openDjParty: () -> Unit,
    val openInstantChat: () -> Unit,
    val openMarketplace: () -> Unit,
    val openWhatsAppStatusSaver: () -> Unit,
    val openWhatsAppDirect: () -> Unit,
    val openSmartCalendar: () -> Unit,
    val openSmartCallAlarm: () -> Unit,
    val openVideoAlarm: () -> Unit,
    val openSpamShield: () -> Unit,
    val openWhoCheckingMyPhone: () -> Unit,
    val openAiPromptGallery: () -> Unit,
    val openCandyMatchMini: () -> Unit,
    val openPeterEnglish: () -> Unit,
    val openFiles: () -> Unit,
    val openWhoCallerRun: () -> Unit,
    val openHealthTracker: () -> Unit,
    val openCalorieLens: () -> Unit,
    val openMessageTemplates: (() -> Unit)? = null,
    val openLocationManager: (() -> Unit)? = null,
    val setRingtone: (() -> Unit)? = null,
    val openEyeComfortSettings: (() -> Unit)? = null,
    val openFocusTimer: (() -> Unit)? = null,
    val isMarketplaceSelected: () -> Boolean = { false },
    val isFilesSelected: () -> Boolean = { false }
)
