/*
 * The launcher activity. It creates the view model and the theme, runs the start-up chain (session,
 * wallet, permissions, version and update checks, billing lock inputs), keeps the build-expiry,
 * force-update and outstanding-payment walls in force, then shows the permission gate, the sign-in
 * screen and finally the tab the view model has selected, with the header, the bottom bar, the snackbar host
 * and the personal apps. It also takes the intents that other parts send it: open_tab,
 * open_sms_phone, navigate_to (+ alarm_id), open_phone_profile, dialer intents (ACTION_DIAL /
 * tel:) and shared reel links (ACTION_SEND text/plain). The start-up pieces that were private to
 * their own files stand at the bottom of this file.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.example.data.repository.UserPreferencesRepository
import com.example.data.sync.restoreContactBookFromSupabase
import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel
import com.example.ui.components.MAX_RETAINED_TABS
import com.example.ui.components.PopupImportance
import com.example.ui.components.ROOT_TABS
import com.example.ui.components.RetainedTabState
import com.example.ui.components.TABS_WITHOUT_BOTTOM_BAR
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.WhoCallerBottomNavBar
import com.example.ui.components.CallAlarmManagerDialog
import com.example.ui.screens.AuthOnboardingScreen
import com.example.ui.screens.BusinessSubTab
import com.example.ui.screens.ForceUpdateLockScreen
import com.example.ui.screens.OutstandingPaymentLockScreen
import com.example.ui.screens.PermissionGateScreen
import com.example.ui.screens.UsagePaywallScreen
import com.example.ui.screens.advanceBatteryPlan
import com.example.ui.screens.launchBatteryExemptionSettings
import com.example.ui.screens.refreshBatteryExemptionOnResume
import com.example.ui.screens.rememberResumedSnapshot
import com.example.ui.theme.TRON_AI_THEME_MODE
import com.example.ui.theme.WhoCallerTheme
import com.example.util.AppUpdateInfo
import com.example.util.AppUpdateManager
import com.example.util.CallerIdRoleTruth
import com.example.util.ComputeBillingManager
import com.example.util.DefaultAppRole
import com.example.util.DefaultAppRoleState
import com.example.util.FeatureUsageTracker
import com.example.util.PermissionCompat
import com.example.util.SafeLog
import com.example.util.SessionAuthManager
import com.example.util.SpideyAiEngine
import com.example.util.VenomAiEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Permissions without which caller names and call alerts cannot work (the gate's "first three steps"). */
internal val ESSENTIAL_PERMISSIONS = listOf(
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.READ_CALL_LOG,
    Manifest.permission.READ_CONTACTS,
)

/** Asked for together with the essential ones; the app works without them. */
private val OPTIONAL_PERMISSIONS = listOf(
    Manifest.permission.CALL_PHONE,
    Manifest.permission.POST_NOTIFICATIONS,
    Manifest.permission.READ_SMS,
    Manifest.permission.SEND_SMS,
    Manifest.permission.WRITE_CONTACTS,
)

class MainActivity : ComponentActivity() {

    private val viewModel: WhoCallerViewModel by viewModels()

    /** What the last intent asked for beyond a tab: an SMS thread, a caller profile, a staff section, an alarm. */
    internal val smsPhone = mutableStateOf<String?>(null)
    internal val profilePhone = mutableStateOf<String?>(null)
    internal val businessSection = mutableStateOf<BusinessSubTab?>(null)
    internal val focusAlarmId = mutableLongStateOf(-1L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch(Dispatchers.IO) {
            initializeSessionState(applicationContext)
            startWallet(applicationContext)
            com.example.util.CloudBusinessCrmManager.watchSharedWorkspace(applicationContext)
        }
        if (savedInstanceState == null) handleIntent(intent)
        setContent { MainActivityContent(this, viewModel) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    /** Turns an intent from a notification, the alarm screen, the dialer role or a share into navigation. */
    internal fun handleIntent(intent: Intent?) {
        intent ?: return
        intent.getStringExtra("open_tab")?.let { name ->
            WhoCallerTab.entries.firstOrNull { it.name == name }?.let(viewModel::selectTab)
        }
        intent.getStringExtra("open_sms_phone")?.takeIf { it.isNotBlank() }?.let {
            smsPhone.value = it
            viewModel.selectTab(WhoCallerTab.MESSAGES)
        }
        focusAlarmId.longValue = intent.getLongExtra("alarm_id", -1L)
        when (intent.getStringExtra("navigate_to")) {
            "FAMILY_SHIELD" -> showFamilyShield(viewModel)
            "STAFF_MANAGEMENT" -> {
                businessSection.value = BusinessSubTab.STAFF_DIRECTORY
                viewModel.selectTab(WhoCallerTab.BUSINESS)
            }
        }
        intent.getStringExtra("open_phone_profile")?.takeIf { it.isNotBlank() }?.let { profilePhone.value = it }
        val isTel = intent.data?.scheme == "tel"
        if (intent.action == Intent.ACTION_DIAL || (intent.action == Intent.ACTION_VIEW && isTel)) {
            viewModel.setDialerQuery(if (isTel) intent.data?.schemeSpecificPart.orEmpty() else "")
            viewModel.selectTab(WhoCallerTab.DIALER)
        }
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
            Regex("https?://\\S+").find(text)?.value?.let(viewModel::setPendingMemeReelUrl)
        }
        if (intent.action == Intent.ACTION_VIEW) {
            com.example.ui.components.vaultDocumentRequestOf(this, intent.data)?.let { com.example.ui.components.showVaultDocumentLink(this, it) }
        }
    }
}

/**
 * Calls [number] through CallManager.placeOutgoingCall on SIM [simSlot] (one-based), else on the
 * calling SIM chosen in Settings ("SIM_1" / "SIM_2"; with "Ask" the phone's first SIM).
 */
internal fun placeCall(context: Context, number: String, simSlot: Int? = null) {
    if (number.isBlank()) return
    CallManager.placeOutgoingCall(context, number, simSlot ?: defaultCallingSimSlot(context))
}

/** The one-based slot of the calling SIM chosen in Settings, or null when it says to ask. */
internal fun defaultCallingSimSlot(context: Context): Int? =
    when (com.example.data.repository.UserPreferencesRepository(context).sharedPrefs.getString("default_calling_sim", null)) {
        "SIM_1" -> 1
        "SIM_2" -> 2
        else -> null
    }

@Composable
private fun MainActivityContent(activity: MainActivity, viewModel: WhoCallerViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val themeMode by viewModel.themeMode.collectAsState()
    val activeTab = viewModel.selectedTab.collectAsState()
    val userPrefs = remember { UserPreferencesRepository(context.applicationContext) }
    val appPrefs = remember { context.getSharedPreferences("whocaller_app_prefs", Context.MODE_PRIVATE) }

    // ── Start-up answers ──
    val isDefaultDialer = remember { mutableStateOf(false) }
    val essentialPermissionsGranted = remember { mutableStateOf(false) }
    val permissionsGranted = remember { mutableStateOf(false) }
    val hasOverlayPermission = remember { mutableStateOf(false) }
    val isBatteryOptimized = remember { mutableStateOf(false) }
    val hasUsageAccessPermission = remember { mutableStateOf(false) }
    val hasNotificationAccess = remember { mutableStateOf(false) }
    val areNotificationsEnabled = remember { mutableStateOf(true) }
    val permissionsChecked = remember { mutableStateOf(false) }
    val forceUpdateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val latestUpdate = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val billingLock = remember { mutableStateOf(BillingLockInputs(isDemoAccount = false, isDailySyncExpired = false)) }
    val versionSnapshot = remember { mutableStateOf<StartupVersionSnapshot?>(null) }
    val buildExpired = remember { AppUpdateManager.isBuildExpired() }
    val gateContinued = remember { mutableStateOf(false) }

    suspend fun readAnswers() {
        observePhoneAnswers(
            context, ESSENTIAL_PERMISSIONS, isDefaultDialer, essentialPermissionsGranted, permissionsGranted,
            hasOverlayPermission, isBatteryOptimized, hasUsageAccessPermission, hasNotificationAccess, areNotificationsEnabled
        )
        val snapshot = loadStartupPermissions(context)
        withContext(Dispatchers.Main) {
            isDefaultDialer.value = snapshot.isDefaultDialer
            permissionsChecked.value = true
        }
    }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            readAnswers()
            billingLock.value = loadBillingLockInputs(context)
            versionSnapshot.value = readStartupVersion(appPrefs, context)
            versionSnapshot.value?.let { appPrefs.edit().putLong("last_known_version_code", it.currentCode).apply() }
        }
        checkForAppUpdate(context, forceUpdateInfo, latestUpdate)
    }
    // Permissions may change in the phone's settings while the app is away.
    val lifecycleOwner = LocalLifecycleOwner.current
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch(Dispatchers.IO) { readAnswers() }
            TronConsoleNotifier.setForeground(event == Lifecycle.Event.ON_RESUME)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveLifecycleObserverOnDispose(lifecycleOwner, observer)
    }
    LaunchedEffect(Unit) {
        TronConsoleNotifier.markHostAttached()
        viewModel.toastEvent.collect(ConsoleNotifyCollector(context))
    }
    LaunchedEffect(Unit) { FeatureUsageTracker.sessionsFlow.map { it.size }.collect(SessionRestoreCollector(context)) }

    // ── Tab bookkeeping ──
    val retainedTabs = remember { mutableStateOf(RetainedTabState()) }
    LaunchedEffect(activeTab.value) {
        syncRetainedTabs(ROOT_TABS, MAX_RETAINED_TABS, retainedTabs, activeTab)
        stopAutoDigitalSessionOffProfile(context, activeTab)
        updateFamilyShieldTelemetry(FeatureUsageTracker.sessionsFlow.value.containsKey("FAMILY_SHIELD_TELEMETRY"), context, activeTab)
    }

    // ── Shared reel links become a meme alarm ──
    val sharedReelUrl = viewModel.pendingMemeReelUrl.collectAsState()
    val pendingMemeAlarmReelUrl = remember { mutableStateOf<String?>(null) }
    val showCallAlarmDialogFilter = remember { mutableStateOf<String?>(null) }
    val showCallAlarmDialog = remember { mutableStateOf(false) }
    LaunchedEffect(sharedReelUrl.value) {
        consumePendingMemeReelUrl(viewModel, sharedReelUrl, pendingMemeAlarmReelUrl, showCallAlarmDialogFilter, showCallAlarmDialog)
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        ESSENTIAL_PERMISSIONS.forEach { PermissionCompat.rememberAsked(context, it) }
        scope.launch(Dispatchers.IO) { readAnswers() }
        viewModel.syncSystemContactsAndLogs()
    }
    val wallet by ComputeBillingManager.walletState.collectAsState()
    val currentUser by SessionAuthManager.currentUser.collectAsState()

    val (customPrimary, customSecondary) = com.example.ui.theme.chosenCustomColors(userPrefs)
    WhoCallerTheme(themeMode = themeMode, customPrimary = customPrimary, customSecondary = customSecondary) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            val lock = billingLock.value
            when {
                // The walls come first and none of them can be passed from here.
                buildExpired -> BuildExpiryBlockScreen(
                    daysLeft = 0L,
                    onUpdate = { openStore(context, forceUpdateInfo.value) }
                )
                forceUpdateInfo.value != null -> ForceUpdateLockScreen(forceUpdateInfo.value!!)
                FeatureUsageTracker.shouldShowPaymentLock(wallet, lock.isDemoAccount, System.currentTimeMillis()) ||
                    (lock.isDailySyncExpired && !lock.isDemoAccount) ->
                    OutstandingPaymentLockScreen(
                        overview = wallet.billingCycle,
                        isDailySyncLock = lock.isDailySyncExpired,
                        onPaymentSuccess = {
                            scope.launch(Dispatchers.IO) { billingLock.value = loadBillingLockInputs(context) }
                        }
                    )
                // Refreshed figures that say the account cannot pay keep the paywall up until they change.
                !lock.isDemoAccount && FeatureUsageTracker.accountCannotPayFor(wallet) ->
                    UsagePaywallScreen(onBack = {}, dismissable = false)
                permissionsChecked.value && !essentialPermissionsGranted.value && !gateContinued.value ->
                    PermissionGateScreen(
                        essentialPermissionsGranted.value,
                        ESSENTIAL_PERMISSIONS.any { PermissionCompat.wasAskedBefore(context, it) },
                        onRequestPermissions = {
                            permissionLauncher.launch((ESSENTIAL_PERMISSIONS + OPTIONAL_PERMISSIONS).toTypedArray())
                        },
                        onOpenSettings = {
                            PermissionCompat.createAppDetailsIntent(context)?.let { context.startActivity(it) }
                        },
                        onContinue = { gateContinued.value = true }
                    )
                currentUser == null -> AuthOnboardingScreen(onDone = { viewModel.syncSystemContactsAndLogs() })
                else -> MainTabs(
                    activity, viewModel, activeTab.value, retainedTabs.value, userPrefs, appPrefs,
                    isDefaultDialer.value, isBatteryOptimized.value, forceUpdateInfo, latestUpdate
                )
            }
            if (showCallAlarmDialog.value) {
                CallAlarmManagerDialog(
                    category = showCallAlarmDialogFilter.value ?: "All",
                    reelUrl = pendingMemeAlarmReelUrl.value,
                    onDismiss = {
                        showCallAlarmDialog.value = false
                        pendingMemeAlarmReelUrl.value = null
                    }
                )
            }
        }
    }
}

/** The tabs, their bar, the ongoing-call banner, the snackbar host and the one-time prompts. */
@Composable
private fun MainTabs(
    activity: MainActivity,
    viewModel: WhoCallerViewModel,
    activeTab: WhoCallerTab,
    retainedTabs: RetainedTabState,
    userPrefs: UserPreferencesRepository,
    appPrefs: SharedPreferences,
    isDefaultDialer: Boolean,
    isBatteryOptimized: Boolean,
    forceUpdateInfo: MutableState<AppUpdateInfo?>,
    latestUpdate: MutableState<AppUpdateInfo?>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val stateHolder = rememberSaveableStateHolder()
    val isCallActive by CallManager.isCallActive.collectAsState()
    val activeCallerName by CallManager.activeCallerName.collectAsState()
    val showBackgroundPrompt = remember(isBatteryOptimized) {
        mutableStateOf(isBatteryOptimized && !appPrefs.getBoolean("background_running_prompt_seen", false))
    }
    val showCallScreenLook = remember { mutableStateOf(false) }
    val showDefaultCallerChooser = remember { mutableStateOf(false) }
    // Where the phone can't open the direct request, the battery settings screens are tried in turn.
    val batteryExemptionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    val awaitingBatteryScreen = remember { mutableStateOf(false) }
    val lastBatteryScreen = remember { mutableStateOf(com.example.util.BatteryOptimizationScreenPlan.Screen.REQUEST_EXEMPTION) }
    // Back from that screen still not exempt, the next screen of the plan opens (or the written steps show).
    val isBatteryExempt = remember { mutableStateOf(!isBatteryOptimized) }
    val advanceBatteryPlanNow = rememberUpdatedState<() -> Unit> { scope.launch { advanceBatteryPlan(context, lastBatteryScreen) } }
    val lifecycleOwner = LocalLifecycleOwner.current
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                refreshBatteryExemptionOnResume(context, isBatteryExempt, awaitingBatteryScreen, advanceBatteryPlanNow, awaitingBatteryScreen)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveLifecycleObserverOnDispose(lifecycleOwner, observer)
    }
    // The default-dialer flow offers the phone app, then caller ID & spam; Setup Now asks for the first not yet set.
    val callerIdHeld = rememberResumedSnapshot { PermissionCompat.isCallScreeningRoleHeld(context) }
    val offeredRole = CallerIdRoleTruth.offeredRoles.firstOrNull { role ->
        if (role == DefaultAppRole.PHONE_APP) !isDefaultDialer
        else CallerIdRoleTruth.stateOf(role, callerIdHeld, PermissionCompat.isCallScreeningRoleAvailable(context), isDefaultDialer) == DefaultAppRoleState.NOT_SET_YET
    }

    Scaffold(
        topBar = { MainWindowHeader(activeTab, viewModel::selectTab, userPrefs, latestUpdate.value) },
        snackbarHost = { SnackbarHost(snackbarHostState, snackbar = ComposableSingletonsMainActivityKt.consoleSnackbar) },
        bottomBar = {
            if (activeTab !in TABS_WITHOUT_BOTTOM_BAR) Column {
                QuickAccessRow(activeTab, viewModel::selectTab)
                WhoCallerBottomNavBar(activeTab = activeTab, onTabSelected = viewModel::selectTab)
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (isCallActive) {
                Row(
                    Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    ComposableSingletonsMainActivityKt.activeBadge()
                    Text(activeCallerName, Modifier.weight(1f), maxLines = 1)
                    Button(
                        onClick = { CallManager.hangUpCall(context) },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        content = ComposableSingletonsMainActivityKt.endCallLabel
                    )
                }
            }
            if (offeredRole != null && activeTab == WhoCallerTab.CALLS) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(offeredRole.why, Modifier.weight(1f))
                    TextButton(
                        onClick = { if (offeredRole == DefaultAppRole.PHONE_APP) showDefaultCallerChooser.value = true else PermissionCompat.requestCallScreeningRole(context) },
                        content = ComposableSingletonsMainActivityKt.setupNowLabel
                    )
                }
            }
            Box(Modifier.weight(1f)) {
                // Recently used tabs keep their scroll and input state; evicted ones forget it.
                LaunchedEffect(retainedTabs) {
                    WhoCallerTab.entries.filter { it !in retainedTabs.tabs }.forEach { stateHolder.removeState(it.name) }
                }
                stateHolder.SaveableStateProvider(activeTab.name) {
                    WhoCallerTabScreen(
                        tab = activeTab,
                        viewModel = viewModel,
                        userPrefs = userPrefs,
                        smsPhone = activity.smsPhone.value,
                        profilePhone = activity.profilePhone,
                        businessSection = activity.businessSection.value,
                        focusAlarmId = activity.focusAlarmId.longValue,
                        onCall = { number -> placeCall(context, number) },
                        settingsActions = remember {
                            SettingsActions(
                                setAiEngines = { on ->
                                    scope.launch(Dispatchers.IO) {
                                        if (on) enableAiEngines(userPrefs, context) else disableAiEngines(userPrefs, context)
                                    }
                                },
                                setWorkModeHeader = { on -> scope.launch { saveWorkModeHeader(userPrefs, on) } },
                                restoreContacts = { scope.launch(Dispatchers.IO) { restoreContactBook(context) } },
                                openCallScreenLook = { showCallScreenLook.value = true },
                                checkForUpdate = { scope.launch { checkForAppUpdate(context, forceUpdateInfo, latestUpdate) } },
                            )
                        }
                    )
                }
            }
        }
    }

    if (showBackgroundPrompt.value) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Keep WhoCaller running") },
            text = { Text("Let WhoCaller run in the background so caller names show even when the app is closed.") },
            confirmButton = {
                Button(
                    onClick = {
                        markBackgroundPromptSeen(true, appPrefs)
                        showBackgroundPrompt.value = false
                        PermissionCompat.createBatteryExemptionRequestIntent(context)?.let { context.startActivity(it) }
                            ?: scope.launch { launchBatteryExemptionSettings(context, batteryExemptionLauncher, awaitingBatteryScreen, lastBatteryScreen) }
                    },
                    content = ComposableSingletonsMainActivityKt.setItUpLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        markBackgroundPromptSeen(true, appPrefs)
                        showBackgroundPrompt.value = false
                    },
                    content = ComposableSingletonsMainActivityKt.notNowLabel
                )
            }
        )
    }
    if (showDefaultCallerChooser.value) {
        com.example.ui.components.DefaultCallerChooserDialog(
            isAlreadyDefault = isDefaultDialer,
            onRequestWhoCaller = { showDefaultCallerChooser.value = false; requestDialerRole(activity) },
            onDismiss = { showDefaultCallerChooser.value = false },
        )
    }
    if (showCallScreenLook.value) {
        AlertDialog(
            onDismissRequest = { showCallScreenLook.value = false },
            icon = ComposableSingletonsMainActivityKt.paletteIcon,
            title = ComposableSingletonsMainActivityKt.callScreenLookTitle,
            text = {
                Column {
                    listOf("LIGHT", "DARK", TRON_AI_THEME_MODE, "CYBERPUNK", "GOLD").forEach { mode ->
                        TextButton(onClick = {
                            applyCallerThemeMode(viewModel, mode, context)
                            showCallScreenLook.value = false
                        }) { Text(mode.substringBefore('_').lowercase().replaceFirstChar { it.uppercase() }) }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showCallScreenLook.value = false }, content = ComposableSingletonsMainActivityKt.closeLabel)
            }
        )
    }
}

/**
 * Shows the screen of [tab]; a personal app opened from the apps menu covers it until closed.
 * Every callback goes to the view model or to the activity's own helpers.
 */
@Composable
private fun WhoCallerTabScreen(
    tab: WhoCallerTab,
    viewModel: WhoCallerViewModel,
    userPrefs: UserPreferencesRepository,
    smsPhone: String?,
    profilePhone: MutableState<String?>,
    businessSection: BusinessSubTab?,
    focusAlarmId: Long,
    onCall: (String) -> Unit,
    settingsActions: SettingsActions,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val overlay = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf<String?>(null) }
    val closeOverlay = { overlay.value = null }
    // The paid features that PaidFeatureConsent names pass its consent page before they open.
    val consentFor = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val withConsent = { tag: String, open: () -> Unit ->
        if (com.example.util.PaidFeatureConsent.requiresConsent(tag)) consentFor.value = tag to open else open()
    }
    consentFor.value?.let { (tag, open) ->
        com.example.ui.components.PaidFeatureConsentDialog(
            tag,
            onDecision = { decision ->
                consentFor.value = null
                if (decision == com.example.util.PaidFeatureConsent.Decision.ACCEPT) open()
            },
            onDismiss = { consentFor.value = null },
        )
    }
    val back = { viewModel.selectTab(WhoCallerTab.CALLS) }
    val pendingBackupConsentAction = remember { mutableStateOf(com.example.ui.components.ContactsBackupConsentAction.MANUAL_BACKUP) }
    val showContactsBackupConsentDialog = remember { mutableStateOf(false) }
    val disclosureScope = remember { mutableStateOf<com.example.data.repository.ContactsBackupConsentScope?>(null) }
    if (showContactsBackupConsentDialog.value) {
        // The person chooses what may leave the phone; only a scope with contacts starts the upload.
        val consentScope by userPrefs.contactsBackupConsentScope.collectAsState(initial = null)
        com.example.ui.components.ContactsCloudBackupConsentDialog(
            action = pendingBackupConsentAction.value,
            currentScope = consentScope,
            onChoose = { chosen ->
                showContactsBackupConsentDialog.value = false
                // A scope with contacts is kept only once the contacts disclosure is accepted (setContactsBackupConsent).
                if (chosen.includesContacts && !com.example.util.ContactsDisclosureConsent.isAccepted(context)) disclosureScope.value = chosen
                else scope.launch { saveContactsBackupConsent(userPrefs, chosen, pendingBackupConsentAction.value, context, scope) }
            },
            onStopSharing = {
                showContactsBackupConsentDialog.value = false
                scope.launch { clearBackupConsent(userPrefs) }
            },
            onDismiss = { showContactsBackupConsentDialog.value = false },
        )
    }
    disclosureScope.value?.let { chosen ->
        com.example.ui.components.ContactsProminentDisclosureDialog(
            onAgree = {
                disclosureScope.value = null
                com.example.util.ContactsDisclosureConsent.recordAccepted(context)
                scope.launch { saveContactsBackupConsent(userPrefs, chosen, pendingBackupConsentAction.value, context, scope) }
            },
            onKeepOnPhone = {
                disclosureScope.value = null
                com.example.util.ContactsDisclosureConsent.recordDenied(context)
                if (chosen.includesProfile) scope.launch {
                    saveContactsBackupConsent(userPrefs, com.example.data.repository.ContactsBackupConsentScope.PROFILE, pendingBackupConsentAction.value, context, scope)
                }
            },
            onDismiss = { disclosureScope.value = null },
        )
    }
    when (overlay.value) {
        "bluetooth" -> return com.example.ui.screens.BluetoothPhoneFinderScreen(onBack = closeOverlay)
        "dj" -> return com.example.ui.components.DjPartyDialog(onDismiss = closeOverlay)
        "status_saver" -> return com.example.ui.screens.WhatsAppStatusSaverScreen(onBack = closeOverlay)
        "call_alarm" -> return CallAlarmManagerDialog(onDismiss = closeOverlay)
        "video_alarm" -> return CallAlarmManagerDialog(category = "VIDEO_ACTION", onDismiss = closeOverlay)
        "candy" -> return com.example.ui.components.CandyCrushMiniGame(onBack = closeOverlay)
        "run" -> return com.example.ui.screens.WhoCallerRunScreen(onBack = closeOverlay)
        "health" -> return com.example.ui.screens.DailyHealthTrackerScreen(onBack = closeOverlay)
        "location" -> return com.example.ui.screens.WhoCallerLocationManagerScreen(onClose = closeOverlay, onShareLocation = com.example.ui.screens.rememberWhatsAppPlaceShare())
        "focus" -> return com.example.ui.screens.WhoCallerPomodoroScreen(onBack = closeOverlay)
        "usage" -> return com.example.ui.screens.UsagePaywallScreen(onBack = closeOverlay)
        "calorie_lens" -> return com.example.ui.screens.GeminiCalorieTrackerScreen(onBack = closeOverlay)
        "whatsapp_direct" -> return com.example.ui.screens.WhatsAppDirectScreen(onBack = closeOverlay)
        "who_checking" -> return com.example.ui.screens.WhoCheckingMyPhoneScreen(onBack = closeOverlay)
        "peter_english" -> return com.example.ui.screens.PeterEnglishScreen(onBack = closeOverlay)
        "scratch" -> {
            val user by SessionAuthManager.currentUser.collectAsState()
            com.example.ui.components.WhoCallerScratchCardDialog(
                userPhone = user?.phoneNumber.orEmpty(), userEmail = user?.email.orEmpty(), onDismiss = closeOverlay
            )
        }
    }
    // The caller card that the Calls, Contacts, Favourites and Search rows open.
    val callerCard: @Composable (String, String, com.example.data.model.CallerEntity?) -> Unit =
        { phone, name, caller -> com.example.ui.screens.CallerCard(phone, name, caller, viewModel, userPrefs) }
    when (tab) {
        WhoCallerTab.CALLS -> {
            val logs by viewModel.groupedCallLogs.collectAsState()
            val filter by viewModel.callFilter.collectAsState()
            val loading by viewModel.isCallLogsLoading.collectAsState()
            val hasMore by viewModel.hasMoreCallHistory.collectAsState()
            com.example.ui.screens.CallsScreen(
                groupedLogs = logs, callFilter = filter, isLoading = loading, hasMoreHistory = hasMore,
                onFilterChange = viewModel::setCallFilter, onLoadMore = viewModel::loadMoreCallHistory,
                onCall = onCall, onLogClick = viewModel::selectCallerByCallLog,
                onToggleFavorite = { g -> viewModel.toggleFavorite(g.caller ?: com.example.data.model.CallerEntity(g.rawPhone, g.displayName, isFavorite = g.isFavorite)) },
                onToggleBlock = { g -> viewModel.setBlocked(g.rawPhone, g.caller?.isBlocked != true) },
                onDeleteHistory = viewModel::deleteCallLogsFor,
                onRate = { phone, name, rating, comment ->
                    val author = reviewAuthor(SessionAuthManager.currentUser.value)
                    scope.launch(Dispatchers.IO) { viewModel.repository.addCommentAndRating(phone, rating, comment, author, name) }
                },
                onTagChange = viewModel::updateCallerTag,
                callerCard = callerCard,
            )
        }
        WhoCallerTab.MESSAGES -> {
            val messages by viewModel.smsMessages.collectAsState()
            val callers by viewModel.allCallersMap.collectAsState()
            val backup by viewModel.cloudBackupInfo.collectAsState()
            com.example.ui.screens.MessagesScreen(
                messages = messages, callers = callers, initialPhone = smsPhone, cloudBackupInfo = backup,
                onSendMessage = viewModel::sendSms, onCallClick = { phone, _ -> onCall(phone) },
                onDeleteConversation = viewModel::deleteConversation, onMarkAsRead = viewModel::markConversationRead,
            )
        }
        WhoCallerTab.FAVORITES -> {
            val favorites by viewModel.favoriteContacts.collectAsState()
            fun move(from: Int, to: Int) {
                val order = favorites.map { it.phone }.toMutableList()
                order.add(to, order.removeAt(from))
                scope.launch(Dispatchers.IO) { viewModel.repository.updateFavoriteOrder(order) }
            }
            com.example.ui.screens.FavoritesScreen(
                favouriteCallers = favorites, onMoveUp = { move(it, it - 1) }, onMoveDown = { move(it, it + 1) },
                onCall = onCall, onCallerClick = viewModel::selectCaller, onRemove = viewModel::toggleFavorite,
                callerCard = callerCard,
            )
        }
        WhoCallerTab.BLOCKED -> {
            val blocked by viewModel.blockedContacts.collectAsState()
            val blockedLogs by viewModel.blockedCallLogs.collectAsState()
            com.example.ui.screens.BlockedScreen(blocked, blockedLogs, onCall, onUnblock = { viewModel.setBlocked(it, false) }, onBack = back,
                prefs = userPrefs, onBlock = { viewModel.setBlocked(it, true) })
        }
        WhoCallerTab.SEARCH -> {
            val query by viewModel.searchQuery.collectAsState()
            val results by viewModel.searchResults.collectAsState()
            com.example.ui.screens.SearchScreen(query, results, viewModel.database, userPrefs, viewModel::setSearchQuery, onCall, viewModel::selectCaller,
                onOpenDialer = { heard -> viewModel.setDialerQuery(heard); viewModel.selectTab(WhoCallerTab.DIALER) },
                callerCard = callerCard,
                numberLookup = { phone, done, onResult -> com.example.ui.screens.SherlockLookup(phone, "", viewModel, done, onResult) })
        }
        WhoCallerTab.CONTACTS -> {
            val contacts by viewModel.contacts.collectAsState()
            val tags by viewModel.customTags.collectAsState()
            val activeTag by viewModel.activeTagFilter.collectAsState()
            val loading by viewModel.isContactsLoading.collectAsState()
            val contactQuery by viewModel.contactsCoordinator.contactSearchQuery.collectAsState()
            val refreshing by viewModel.contactsCoordinator.isRefreshing.collectAsState()
            com.example.ui.screens.ContactsScreen(
                contacts, tags, activeTag, loading, viewModel::setActiveTagFilter, onCall, viewModel::toggleFavorite,
                viewModel::selectCaller, onSaveContact = { phone, name, tag -> viewModel.saveContact(phone, name, tag) },
                onBack = { com.example.ui.components.backTargetFor(WhoCallerTab.CONTACTS)?.let(viewModel::selectTab) },
                searchQuery = contactQuery,
                onSearchQueryChange = viewModel.contactsCoordinator::setContactSearchQuery,
                isRefreshing = refreshing,
                onRefresh = { viewModel.contactsCoordinator.refreshContacts() },
                onToggleBlock = viewModel::toggleBlock,
                callerCard = callerCard,
            )
        }
        WhoCallerTab.DIALER -> {
            val dial by viewModel.dialerQuery.collectAsState()
            val matches by viewModel.t9Matches.collectAsState()
            val recent by viewModel.filteredCallLogs.collectAsState()
            val dialerFavourites by viewModel.favoriteContacts.collectAsState()
            com.example.ui.screens.DialerScreen(
                dial, matches, recent, viewModel::setDialerQuery, onCall,
                onAddContact = { phone -> viewModel.setDialerQuery(phone); viewModel.selectTab(WhoCallerTab.CONTACTS) },
                favourites = dialerFavourites,
            )
        }
        WhoCallerTab.CALENDAR -> com.example.ui.screens.WhoCallerCalendarScreen(onBack = back)
        WhoCallerTab.SETTINGS -> {
            val settingsBlocked by viewModel.blockedContacts.collectAsState()
            com.example.ui.screens.SettingsScreen(
                userPrefs, settingsActions, onOpenTab = viewModel::selectTab, onOpenUsage = { overlay.value = "usage" },
                onBackUpContacts = {
                    startContactBookCloudBackupConsent(
                        userPrefs.isContactsBackupConsentGrantedSync(), context, scope, pendingBackupConsentAction, showContactsBackupConsentDialog
                    )
                },
                onAutoBackup = {
                    pendingBackupConsentAction.value = com.example.ui.components.ContactsBackupConsentAction.AUTOMATIC_BACKUP
                    showContactsBackupConsentDialog.value = true
                },
                onClearCache = viewModel::clearCacheAndReindex,
                blockedCallers = settingsBlocked,
                onUnblock = { viewModel.setBlocked(it.phone, false) },
            )
        }
        WhoCallerTab.FAMILY_SHIELD -> {
            val session by viewModel.parentalSession.collectAsState()
            val places by viewModel.familyPlaces.collectAsState()
            val events by viewModel.familyZoneEvents.collectAsState()
            val status by viewModel.parentalStatusMessage.collectAsState()
            com.example.ui.screens.FamilyShieldScreen(session, places, events, status, viewModel::refreshFamilyPlaces, viewModel::removeFamilyPlace, back,
                zoneWatcher = viewModel.zoneWatcher)
        }
        WhoCallerTab.WHATSAPP_WEB -> {
            // The stored session, not the view model's empty starting value, decides the PIN gate.
            val session = remember { com.example.data.repository.ParentalPreferencesRepository(context).parentalSession }
                .collectAsState(null).value ?: return
            com.example.ui.screens.WhatsAppWebScreen(
                parentPinRequired = session.parentPin.isNotBlank(),
                isParentPinValid = { isParentPinValid(viewModel, it) },
                onSignOut = { viewModel.terminateWhatsAppSession(); back() },
                onBack = back,
            )
        }
        WhoCallerTab.BUSINESS -> {
            val logs by viewModel.filteredCallLogs.collectAsState()
            com.example.ui.screens.BusinessScreen(businessSection, logs, back, onCall = onCall)
        }
        WhoCallerTab.APPS_STORE -> com.example.ui.screens.WhoCallerAppsScreen(
            com.example.ui.components.PersonalAppMenuActions(
                toggleTronAi = {
                    if (viewModel.themeMode.value == TRON_AI_THEME_MODE) scope.launch { viewModel.userPrefs.setTronAiEnabled(false) }
                    else withConsent(com.example.util.FeatureUsageTracker.TAG_TRON_AI_CONSOLE) { viewModel.setThemeMode(TRON_AI_THEME_MODE) }
                },
                openBluetoothFinder = { overlay.value = "bluetooth" },
                openScratchVoucher = { overlay.value = "scratch" },
                openDjParty = { overlay.value = "dj" },
                openInstantChat = { viewModel.selectTab(WhoCallerTab.PERSONAL_CHAT) },
                openMarketplace = { viewModel.selectTab(WhoCallerTab.MARKETPLACE) },
                openWhatsAppStatusSaver = { overlay.value = "status_saver" },
                openWhatsAppDirect = { overlay.value = "whatsapp_direct" },
                openSmartCalendar = { viewModel.selectTab(WhoCallerTab.CALENDAR) },
                openSmartCallAlarm = { overlay.value = "call_alarm" },
                openVideoAlarm = { overlay.value = "video_alarm" },
                openSpamShield = { viewModel.selectTab(WhoCallerTab.SPAM_SHIELD) },
                openWhoCheckingMyPhone = { withConsent(com.example.util.FeatureUsageTracker.TAG_WHO_CHECKING_MY_PHONE) { overlay.value = "who_checking" } },
                openAiPromptGallery = { viewModel.selectTab(WhoCallerTab.AI_PROMPTS_GALLERY) },
                openCandyMatchMini = { overlay.value = "candy" },
                openPeterEnglish = { overlay.value = "peter_english" },
                openFiles = { viewModel.selectTab(WhoCallerTab.WHO_CALLER_DRIVE) },
                openWhoCallerRun = { overlay.value = "run" },
                openHealthTracker = { overlay.value = "health" },
                openCalorieLens = { overlay.value = "calorie_lens" },
                openLocationManager = { overlay.value = "location" },
                openFocusTimer = { overlay.value = "focus" },
                openEyeComfortSettings = { viewModel.selectTab(WhoCallerTab.SETTINGS) },
                openMessageTemplates = { (context as MainActivity).businessSection.value = BusinessSubTab.TEMPLATE_MANAGER; viewModel.selectTab(WhoCallerTab.BUSINESS) },
                isMarketplaceSelected = { tab == WhoCallerTab.MARKETPLACE },
                isFilesSelected = { tab == WhoCallerTab.WHO_CALLER_DRIVE },
            ),
            onBack = back,
        )
        WhoCallerTab.AI_PROMPTS_GALLERY -> com.example.ui.screens.AiPhotoPromptsGalleryScreen(onBack = back)
        WhoCallerTab.ADMIN_PORTAL -> com.example.ui.screens.MasterAdminPortalScreen(back, onOpenDrive = { viewModel.selectTab(WhoCallerTab.WHO_CALLER_DRIVE) }, onOpenApps = { viewModel.selectTab(WhoCallerTab.APPS_STORE) })
        WhoCallerTab.PROFILE -> com.example.ui.screens.ProfileScreen(onBack = back)
        WhoCallerTab.PERSONAL_CHAT -> com.example.ui.screens.PersonalChatScreen(onBack = back)
        WhoCallerTab.MARKETPLACE -> com.example.ui.screens.MarketplaceScreen(onBack = back)
        WhoCallerTab.SPAM_SHIELD -> {
            val callers by viewModel.allCallers.collectAsState()
            val autoBlock by userPrefs.autoBlockEnabled.collectAsState(initial = true)
            val level by userPrefs.spamProtectionLevel.collectAsState(initial = "")
            val reportingSpam = remember { mutableStateOf(false) }
            com.example.ui.screens.SpamShieldScreen(
                spammers = callers.filter { it.isSpam }, autoBlock = autoBlock, protectionLevel = level,
                onToggleAutoBlock = { scope.launch { userPrefs.setAutoBlockEnabled(it) } },
                onReportSpamClick = { reportingSpam.value = true },
                onCallerClick = viewModel::selectCaller, onBack = back,
            )
            if (reportingSpam.value) {
                val reporter by SessionAuthManager.currentUser.collectAsState()
                com.example.ui.components.ReportSpamDialog(
                    onDismiss = { reportingSpam.value = false },
                    onSubmit = { phone, name, category, comment ->
                        scope.launch(Dispatchers.IO) { viewModel.repository.reportSpam(phone, name, category, comment, reporter?.displayName) }
                    },
                )
            }
        }
        WhoCallerTab.DOOM_AI_ANALYTICS -> com.example.ui.screens.DoomAiCallAnalyticsScreen()
        WhoCallerTab.WHO_CALLER_DRIVE -> com.example.ui.screens.WhoCallerDriveScreen(onBack = back)
    }
    // A caller picked in any list, or named by an open_phone_profile intent, opens its profile sheet.
    val selectedCaller by viewModel.selectedCallerDetails.collectAsState()
    val profileTarget = profilePhone.value ?: selectedCaller?.phone
    if (profileTarget != null) {
        val callers by viewModel.allCallersMap.collectAsState()
        val logs by viewModel.filteredCallLogs.collectAsState()
        val comments by viewModel.comments.collectAsState()
        val user by SessionAuthManager.currentUser.collectAsState()
        val caller = selectedCaller?.takeIf { profilePhone.value == null }
            ?: callers[profileTarget] ?: callers[com.example.util.PhoneNumberNormalizer.normalize(profileTarget)]
        // The comments follow the selected caller, so a profile opened by number selects it too.
        LaunchedEffect(profileTarget) {
            if (selectedCaller == null) viewModel.selectCaller(caller ?: com.example.data.model.CallerEntity(profileTarget, ""))
        }
        val callLog = logs.firstOrNull { com.example.util.PhoneNumberNormalizer.isSameNumber(it.phone, profileTarget) }
            ?: com.example.data.model.CallLogEntity(
                phone = profileTarget, callerName = caller?.name.orEmpty(), callType = com.example.data.model.CallType.INCOMING
            )
        val authorName = reviewAuthor(user)
        val close = { profilePhone.value = null; viewModel.selectCaller(null) }
        com.example.ui.components.CallerProfileDialog(
            callLog = callLog,
            providedAiSummary = null,
            isSummarizing = false,
            comments = comments,
            currentUser = authorName,
            lastFetchedSyncMillis = 0L,
            isAdmin = user?.email?.isNotBlank() == true && user?.email.equals(BuildConfig.MASTER_ADMIN_EMAIL, ignoreCase = true),
            floatingBubbleEnabled = false,
            onDismiss = close,
            onDeleteComment = { comment ->
                scope.launch(Dispatchers.IO) {
                    viewModel.database.phoneCommentDao().deleteCommentsByIds(listOf(comment.id))
                }
            },
            onPostComment = { phone, rating, text ->
                scope.launch(Dispatchers.IO) {
                    viewModel.repository.addCommentAndRating(phone, rating, text, authorName, caller?.name)
                }
            },
            onCallBack = { phone, _ -> onCall(phone); close() },
            onNotSpam = { phone: String ->
                scope.launch(Dispatchers.IO) { viewModel.repository.unmarkSpam(phone) }
                close()
            }.takeIf { callLog.isSpam || caller?.isSpam == true },
        )
    }
}

/** The settings actions that run through the start-up pieces kept in this file. */
class SettingsActions(
    val setAiEngines: (Boolean) -> Unit,
    val setWorkModeHeader: (Boolean) -> Unit,
    val restoreContacts: () -> Unit,
    val openCallScreenLook: () -> Unit,
    val checkForUpdate: () -> Unit,
)

/** Asks the phone to make WhoCaller its phone app. */
/** The name a review is signed with: the user's display name, or "You". */
internal fun reviewAuthor(user: SessionAuthManager.UserProfile?): String = user?.displayName?.takeIf { it.isNotBlank() } ?: "You"

private fun requestDialerRole(activity: MainActivity) {
    try {
        activity.getSystemService(android.app.role.RoleManager::class.java)
            ?.createRequestRoleIntent(com.example.util.DefaultAppRole.PHONE_APP.roleId)
            ?.let(activity::startActivity)
    } catch (e: Exception) {
        SafeLog.w("MainActivity", "The phone app role could not be asked for", e)
    }
}

private fun openStore(context: Context, info: AppUpdateInfo?) {
    val url = info?.downloadUrl?.takeIf { it.isNotBlank() } ?: "market://details?id=${context.packageName}"
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        SafeLog.w("MainActivity", "No app could open the update page", e)
    }
}

/**
 * The wall shown once this build is older than its allowed age. [daysLeft] is how many days remain
 * before it closes (zero or less once it has).
 */
@Composable
fun BuildExpiryBlockScreen(daysLeft: Long, onUpdate: () -> Unit) {
    androidx.activity.compose.BackHandler(enabled = true) {}
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("This version has expired", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        Text(
            if (daysLeft > 0) "This build stops working in $daysLeft days. Install the latest version."
            else "This build is older than ${AppUpdateManager.MAX_BUILD_AGE_DAYS} days. Install the latest version to continue.",
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        Button(onClick = onUpdate, content = ComposableSingletonsMainActivityKt.updateAppLabel)
    }
}

/** The same wall, worded from the update envelope and an explicit message. */
@Composable
fun BuildExpiryBlockScreen(updateInfo: AppUpdateInfo, currentVersionName: String, buildExpiryMessage: String) {
    val context = LocalContext.current
    Column(Modifier.fillMaxSize()) {
        Text(
            "$currentVersionName → ${updateInfo.latestVersionName}\n$buildExpiryMessage",
            Modifier.padding(24.dp),
            textAlign = TextAlign.Center
        )
        BuildExpiryBlockScreen(daysLeft = 0L, onUpdate = { openStore(context, updateInfo) })
    }
}

// ── Start-up pieces that were private to their own files ──

/*
 * Gathers the stored last-known version code and the installed version's code and name into one
 * snapshot for comparison at startup.
 */
/**
 * If no code was ever saved, lastKnownCode reads as -1L.
 */
private suspend fun readStartupVersion(prefs: SharedPreferences, context: Context): StartupVersionSnapshot {
    return StartupVersionSnapshot(
        lastKnownCode = prefs.getLong("last_known_version_code", -1L),
        currentCode = AppUpdateManager.getCurrentVersionCode(context),
        currentName = AppUpdateManager.getCurrentVersionName(context),
    )
}

/*
 * Looks up update info and the demo-account flag, then applies both to forceUpdateInfo on the main
 * dispatcher so the Compose state is written on the main thread; latestUpdate keeps the answer for
 * the header's update button.
 */
private suspend fun checkForAppUpdate(context: Context, forceUpdateInfo: MutableState<AppUpdateInfo?>, latestUpdate: MutableState<AppUpdateInfo?>) {
    try {
        val info = AppUpdateManager.checkForUpdates(context)
        val isDemo = ComputeBillingManager.isDemoAccount(context)
        // If either lookup throws, this step is skipped and forceUpdateInfo keeps its old value.
        withContext(Dispatchers.Main) {
            applyForceUpdate(isDemo, info, forceUpdateInfo)
            latestUpdate.value = info
        }
    } catch (_: Exception) {
    }
}

/*
 * Turns off Spidey AI and the Venom AI master switch, both in user preferences and in each
 * engine's own saved config, so the two stores agree.
 */
private suspend fun disableAiEngines(userPrefs: UserPreferencesRepository, context: Context) {
    // Disable Spidey AI and save its disabled configuration
    userPrefs.setSpideyAiEnabled(false)
    // Loading first and then copying keeps every other saved field; only isEnabled changes.
    val spideyConfig = SpideyAiEngine.loadConfig(context)
    SpideyAiEngine.saveConfig(context, spideyConfig.copy(isEnabled = false))

    // Disable the Venom AI master switch and save its disabled configuration
    userPrefs.setVenomAiMasterEnabled(false)
    val venomConfig = VenomAiEngine.loadConfig(context)
    VenomAiEngine.saveConfig(context, venomConfig.copy(isEnabled = false))
}

/*
 * Mirrors disableAiEngines: turns both engines on in user preferences and in their saved configs,
 * then charges one credit for the Spidey AI action.
 */
private suspend fun enableAiEngines(userPrefs: UserPreferencesRepository, context: Context) {
    // 1. ENABLING SPIDEY AI
    userPrefs.setSpideyAiEnabled(true)
    // Loading then copying keeps the other config fields; only isEnabled is set.
    val spideyConfig = SpideyAiEngine.loadConfig(context)
    SpideyAiEngine.saveConfig(context, spideyConfig.copy(isEnabled = true))

    // 2. ENABLING VENOM AI
    userPrefs.setVenomAiMasterEnabled(true)
    val venomConfig = VenomAiEngine.loadConfig(context)
    // The credit is charged only after both saves return; if an earlier call throws, nothing is
    // charged.
    VenomAiEngine.saveConfig(context, venomConfig.copy(isEnabled = true))

    // Charge one credit for the Spidey AI action
    FeatureUsageTracker.chargeAction(context, "SPIDEY_AI", 1, "Spidey AI Caller Insight")
}

/*
 * Saves newState as the work-mode header flag in user preferences.
 */
private suspend fun saveWorkModeHeader(
    userPrefs: UserPreferencesRepository,
    newState: Boolean,
) {
    userPrefs.setWorkModeHeaderEnabled(newState)
}

/*
 * Runs the contact restore on the caller's dispatcher, then switches to Main so showRestoreResult
 * can show its popup.
 */
private suspend fun restoreContactBook(context: Context) {
    val res = restoreContactBookFromSupabase(context)
    withContext(Dispatchers.Main) {
        showRestoreResult(res, context)
    }
}

/*
 * Turns a contact-restore Result into a popup: a standard note with the count on success, or a
 * critical warning with the error on failure.
 */
private fun showRestoreResult(res: kotlin.Result<Int>, context: Context) {
    if (res.isSuccess) {
        // A null success value is shown as 0 contacts.
        val count = res.getOrNull() ?: 0
        TronConsoleNotifier.notify(
            context = context,
            message = "✅ $count contacts are back on this phone.",
            importance = PopupImportance.STANDARD
        )
    } else {
        // A failure whose exception carries no message is shown as "No contacts found".
        val errorMsg = res.exceptionOrNull()?.message ?: "No contacts found"
        TronConsoleNotifier.notify(
            context = context,
            message = "⚠️ Restore failed: $errorMsg",
            importance = PopupImportance.CRITICAL
        )
    }
}
