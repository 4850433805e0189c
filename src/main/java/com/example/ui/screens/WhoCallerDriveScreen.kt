/*
 * Groups contact vault files into Drive folders, one per normalized phone number, and derives each
 * folder's headline, contact name, summary label and file icons for the screen. Each folder keeps
 * its files newest first, so the headline and contact name both come from the most recent file
 * that has them. Read errors are also mapped into the failure kinds the screen shows.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.util.ContactDocumentVaultManager.ContactVaultFile
import com.example.util.PhoneNumberNormalizer
import java.io.FileNotFoundException
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.example.ui.components.AppCard
import com.example.ui.components.PayAsYouGoConsentDialog
import com.example.ui.components.SurfaceMeter
import com.example.ui.components.TronHudBackground
import com.example.ui.components.TronIcon
import com.example.ui.components.TronPanel
import com.example.ui.components.TronSectionRule
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronTextSecondary
import com.example.ui.theme.TronText
import com.example.util.ComputeBillingManager
import com.example.util.ContactDocumentVaultManager
import com.example.util.FeatureUsageTracker
import com.example.util.SafeLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import com.example.ui.components.GlassmorphicCard
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.theme.AppShape
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.ui.draw.clip
import com.example.ui.components.GradientPrimaryButton
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.ui.semantics.Role
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import com.example.ui.components.TronIconButton
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material.icons.filled.ErrorOutline

private const val DRIVE_LOG_TAG = "WhoCallerDrive"

/**
 * Files whose phones normalize to the same key share one folder, and an empty input yields no
 * folders.
 */
fun buildDriveFolders(files: List<ContactVaultFile>): List<DriveNumberFolder> =
    files.groupBy { driveFolderKey(it.phone) }
        .map { (key, items) ->
            val sorted = items.sortedByDescending { it.createdAt }
            DriveNumberFolder(
                key = key,
                headline = driveHeadline(key, sorted),
                contactName = driveContactName(sorted),
                files = sorted
            )
        }
        // Newest numbers first by their most recent file.
        .sortedByDescending { folder -> folder.files.firstOrNull()?.createdAt ?: 0L }

/**
 * When normalization gives a blank result, the trimmed raw phone is used instead, so all files
 * with blank phones share the "" key.
 */
private fun driveFolderKey(phone: String): String =
    PhoneNumberNormalizer.normalize(phone).ifBlank { phone.trim() }

private fun driveHeadline(
    key: String,
    files: List<ContactVaultFile>
): String {
    // Folders keyed by a phone number show the number, preferring the newest file's own form.
    if (key.any { it.isDigit() }) {
        val raw = files.firstOrNull()?.phone?.takeIf { it.isNotBlank() } ?: key
        return PhoneNumberNormalizer.formatDisplay(raw)
    }
    // A key with no digits is a name or blank key, so the contact name comes first, then the key,
    // then a fixed label for the blank key.
    val contactName = driveContactName(files)
    return when {
        contactName.isNotBlank() -> contactName
        key.isNotBlank() -> key
        else -> "Drive items without a number"
    }
}

/**
 * Skips blank and "Unknown" names (any case) and returns the first remaining name in the list's
 * order, or an empty string.
 */
private fun driveContactName(files: List<ContactVaultFile>): String =
    files.firstOrNull { it.contactName.isNotBlank() && !it.contactName.equals("Unknown", ignoreCase = true) }
        ?.contactName
        ?.trim()
        .orEmpty()

/**
 * For example, 3 files in one digit-keyed folder give "3 files under 1 number"; an empty list
 * gives "0 files under 0 numbers", because all() is true when there are no folders.
 */
private fun driveSummaryLabel(folders: List<DriveNumberFolder>): String {
    val fileCount = folders.sumOf { it.fileCount }
    val fileNoun = if (fileCount == 1) "file" else "files"
    val folderCount = folders.size

    // When every folder is keyed by a phone number, the folders are counted as numbers.
    val numberFolders = folders.all { folder -> folder.key.any { it.isDigit() } }
    val folderNoun = when {
        folderCount == 1 && numberFolders -> "number"
        folderCount == 1 -> "folder"
        numberFolders -> "numbers"
        else -> "folders"
    }
    return "$fileCount $fileNoun under $folderCount $folderNoun"
}

/**
 * The checks run in order, so the first true flag picks the icon.
 */
private fun driveFileIcon(file: ContactVaultFile): ImageVector = when {
    file.isPdf -> Icons.Filled.PictureAsPdf
    file.isImage -> Icons.Filled.Image
    file.isVideo -> Icons.Filled.PlayArrow
    file.isNote -> Icons.Filled.NoteAdd
    else -> Icons.Filled.Description
}

/**
 * Maps a Drive read error to a [DriveReadFailure] by walking its cause chain.
 * A `SecurityException` anywhere in the chain wins over a `FileNotFoundException`.
 * Depth-capped so a self-referencing chain can't loop forever.
 */
private fun driveReadFailureOf(failure: Throwable?): DriveReadFailure {
    var current: Throwable? = failure
    var sawSecurity = false
    var sawNotFound = false
    var depth = 0
    // Both flags are gathered over the whole walk, so the result does not depend on where each
    // exception sits in the chain.
    while (current != null && depth < 8) {
        when (current) {
            is SecurityException -> sawSecurity = true
            is FileNotFoundException -> sawNotFound = true
        }
        current = current.cause
        depth++
    }
    return when {
        sawSecurity -> DriveReadFailure.NotAllowed
        sawNotFound -> DriveReadFailure.NotFound
        else -> DriveReadFailure.Unknown
    }
}

/*
 * Shows a drive screen that lists files read from a local vault as folder rows, offers a
 * pay-as-you-go cloud copy toggle with its hourly price, and meters the screen while it is open.
 * On first composition a meter is opened, and two disposable effects pass the meter and an active
 * flag to cleanup helpers when the screen leaves composition. A LaunchedEffect keyed on a refresh
 * counter reads the drive on the IO dispatcher and stores either the files or a named failure. It
 * then clears the loading flag and reads the stored cloud copy setting. Turning the copy on always
 * goes through a consent dialog, and only that dialog's confirm sets the toggle and the meter
 * flag; turning it off skips the dialog. Each file row sends its file to the cloud (while the copy
 * is off, after the consent, which then sends the file) and shares the file's link.
 */
/**
 * onBack runs both on a system back press and from the navigation icon. The modifier is applied
 * only to the root Box, not to the Scaffold or the content column.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhoCallerDriveScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Always enabled, so while this screen is composed a system back never reaches any outer
    // handler and always goes to onBack.
    BackHandler(enabled = true) { onBack() }
    val context = LocalContext.current
    // Read on each composition. Every colour, the HUD background, the section rule and the choice
    // between TronPanel and AppCard below branch on this value.
    val tron = WhoCallerThemeStyle.isTron()

    // The resource this screen meters.
    val meter = remember { SurfaceMeter() }

    // Keyed on Unit, so the meter opens once when the screen enters composition and is handed to
    // WhoCallerDriveMeterDispose once when it leaves; recompositions never reopen it.
    DisposableEffect(Unit) {
        meter.open(context, "CLOUD_STORAGE_VAULT", "WhoCaller Drive")
        onDispose { WhoCallerDriveMeterDispose(meter, context) }
    }

    // A plain MutableState read through .value that starts false; only the consent dialog's
    // confirm sets it true.
    val meterActive = remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        // The state object itself is passed, not its value, so the helper sees whatever the flag
        // holds at disposal time rather than the false it held when this effect ran.
        onDispose { WhoCallerDriveStateDispose(context, meterActive) }
    }

    // What the drive costs per hour, recomputed whenever the live or the
    // published rates change.
    val liveRates by FeatureUsageTracker.liveRatesState.collectAsState(emptyMap())
    // The rate maps are never read directly. They act only as remember keys below, so a change in
    // either one triggers a fresh lookup.
    val publishedRates by FeatureUsageTracker.publishedHourlyRatesState.collectAsState(emptyMap())
    // Collected without an initial value, which needs a StateFlow, so the wallet's current value
    // is available on the first frame.
    val wallet by ComputeBillingManager.walletState.collectAsState()
    // getHourlyRate is called again only when a key changes. For example, when the live map goes
    // from empty to filled, the cached rate is dropped and looked up anew.
    val hourlyRate = remember(liveRates, publishedRates) {
        FeatureUsageTracker.getHourlyRate("CLOUD_DRIVE_SYNC")
    }
    // A blank symbol, whether empty or whitespace only, falls back to "₹".
    val currencySymbol = wallet.billingCycle.currencySymbol.ifBlank { "₹" }
    // Empty unless the rate is above zero. Both panels hide the price row when it is empty, and
    // the consent dialog then shows a pointer to Billing instead. For example, a rate of 2.5 with
    // symbol "$" gives "$" + formatRate(2.5) + " an hour while it is on".
    val priceLine = if (hourlyRate > 0.0) {
        "${currencySymbol}${FeatureUsageTracker.formatRate(hourlyRate)} an hour while it is on"
    } else {
        ""
    }

    // Starts false on every open, so the toggle shows off until the first load ends and replaces
    // it with the stored setting.
    val cloudCopyState = remember { mutableStateOf(false) }
    var cloudCopyOn by cloudCopyState
    val showConsentState = remember { mutableStateOf(false) }
    var showConsent by showConsentState

    // The files read from the drive.
    val vaultFilesState = remember { mutableStateOf<List<ContactDocumentVaultManager.ContactVaultFile>>(emptyList()) }
    var vaultFiles by vaultFilesState
    // Starts true and is set false after the first load. Nothing sets it back to true, so on a
    // refresh the earlier list stays visible while the folder is read again.
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    // Null means the last finished read succeeded, or that no read has finished yet.
    var driveFailure by remember { mutableStateOf<DriveReadFailure?>(null) }
    // Files currently selected in the list.
    var selectedFiles by remember { mutableStateOf<Set<String>>(emptySet()) }

    // The cloud copy of one file: the file waiting for consent, and the one being sent.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val hasInteracted = remember { mutableStateOf(false) }
    val pendingCloudFileId = remember { mutableStateOf<String?>(null) }
    val cloudSyncingFileId = remember { mutableStateOf<String?>(null) }
    val onCloudCopy: (ContactDocumentVaultManager.ContactVaultFile) -> Unit = { vf ->
        com.example.ui.components.CloudCopyAction(
            vf, cloudCopyState, hasInteracted, pendingCloudFileId, showConsentState, scope,
            cloudSyncingFileId, context, isLoadingState, vf.phone, vaultFilesState,
        )()
    }

    // Bumping this sends the loader around again, re-reading the folder the way
    // a first open does.
    var refreshCount by remember { mutableIntStateOf(0) }

    // The initial key 0 runs the load on first composition. Each later increment cancels a load
    // still in progress and starts a new one.
    LaunchedEffect(refreshCount) {
        // Everything that touches the folder and the disk keeps to a background
        // dispatcher. Cancellation is passed on, any other error becomes a failure.
        val outcome = try {
            Result.success(withContext(Dispatchers.IO) { readDriveOutcome(context) })
        } catch (e: CancellationException) {
            // kotlinx.coroutines' CancellationException is this same JVM class. Rethrowing it lets
            // a cancelled load end instead of being recorded as a drive failure and going on to
            // write state.
            throw e
        } catch (e: Throwable) {
            // Catches every other Throwable, Errors included, so one bad read cannot crash the
            // screen.
            Result.failure(e)
        }
        // A success clears any earlier failure. A failure leaves vaultFiles as the last successful
        // load left it, so a failed refresh shows the old list together with the failure.
        outcome.fold(
            onSuccess = {
                vaultFiles = it
                driveFailure = null
            },
            onFailure = { error ->
                // What went wrong is named, and the reason lands in the log too.
                val failure = driveReadFailureOf(error)
                SafeLog.w("WhoCallerDrive", "The drive could not be read ($failure)")
                driveFailure = failure
            },
        )
        // Runs after either outcome, so the loading indicator always ends once a read finishes.
        isLoading = false
        // Read after the list, on the IO dispatcher. Its result replaces whatever the toggle held,
        // so every refresh resets the switch to the stored setting.
        cloudCopyOn = withContext(Dispatchers.IO) { readCloudCopyOn(context) }
    }

    // Folder rows grouped from the loaded files.
    val folders = remember(vaultFiles) { buildDriveFolders(vaultFiles) }
    // Copied into a local val so DriveList gets one stable snapshot of the delegated state for
    // this composition.
    val failure = driveFailure

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first inside the Box so the Scaffold paints over it. The transparent container
        // colours below let it show through.
        if (tron) TronHudBackground(modifier = Modifier.fillMaxSize())
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Decorative. The title text next to it already names the screen, so
                            // it has no content description.
                            TronIcon(
                                imageVector = Icons.Default.Folder,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(
                                "WhoCaller Drive",
                                color = if (tron) TronText else MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    },
                    navigationIcon = { WhoCallerDriveBackButton(onBack = onBack, highlighted = tron) },
                    actions = {
                        IconButton(
                            onClick = { refreshCount += 1 },
                            modifier = Modifier.size(AppTokens.Spacing.touchTargetMin),
                        ) {
                            // The surrounding button's click adds one to refreshCount, which
                            // restarts the LaunchedEffect load above.
                            TronIcon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "Refresh the files in your drive",
                                modifier = Modifier.size(20.dp),
                                tint = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface,
                    ),
                )
            },
            containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface,
            contentWindowInsets = WindowInsets(0),
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .zIndex(1f)
                    .padding(20.dp),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(18.dp),
            ) {
                // The count comes from vaultFiles, not from the grouped folders, so it shows how
                // many files were loaded.
                if (tron) TronSectionRule(label = "CloudStorageVault", countLabel = "${vaultFiles.size} FILES INDEXED")

                Text(
                    "Files you import from your other phone are tucked away here. The dialer never sees them, so nobody can find them by dialling a number.",
                    color = if (tron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = 20.sp,
                )

                // Both branches carry the same wording, the same price row rule and the same
                // toggle wiring. They differ only in container, colours and the monospace price,
                // so a change to text or callbacks in one branch must be repeated in the other.
                if (tron) {
                    TronPanel(
                        modifier = Modifier.fillMaxWidth(),
                        status = "CLOUD_COPY",
                        statusColor = if (cloudCopyOn) TronGold else TronTextSecondary.copy(alpha = 0.6f),
                    ) {
                        Text("CLOUD COPY", color = TronTextSecondary, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                        ) {

                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "Pay as you go",
                                    color = TronText,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    if (cloudCopyOn) {
                                        "On. Each file you save is corrected when you send it up, and the copies combine on your other phone."
                                    } else {
                                        "Off. Your files stay on this phone until you choose to turn the update sync on and accept the deal."
                                    },
                                    color = TronTextSecondary,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Shown only when priceLine is non-blank, which happens only for a
                                // positive hourly rate.
                                if (priceLine.isNotBlank()) {
                                    Spacer(modifier = Modifier.height(6.dp))
                                    Text(
                                        priceLine,
                                        color = TronGold,
                                        style = MaterialTheme.typography.bodySmall,
                                        fontFamily = FontFamily.Monospace,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.width(12.dp))

                            // onEnable only opens the consent dialog, so cloudCopyOn turns true
                            // only through the dialog's confirm. onDisable clears cloudCopyOn at
                            // once with no dialog.
                            VaultTernarySync(
                                enabled = cloudCopyOn,
                                onEnable = { showConsent = true },
                                onDisable = {
                                    cloudCopyOn = false
                                    FeatureUsageTracker.persistActiveModuleState(context, FeatureUsageTracker.TAG_CLOUD_DRIVE_SYNC, false)
                                },
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                } else {
                    // Non-tron version of the panel above, using theme colours instead of the tron
                    // palette.
                    AppCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                        ) {

                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "Pay as you go",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    if (cloudCopyOn) {
                                        "On. Each file you save is corrected when you send it up, and the copies combine on your other phone."
                                    } else {
                                        "Off. Your files stay on this phone until you choose to turn the update sync on and accept the deal."
                                    },
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                if (priceLine.isNotBlank()) {
                                    Spacer(modifier = Modifier.height(6.dp))
                                    Text(
                                        priceLine,
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.width(12.dp))

                            // Same wiring as the tron toggle: enabling asks for consent first,
                            // disabling takes effect at once.
                            VaultTernarySync(
                                enabled = cloudCopyOn,
                                onEnable = { showConsent = true },
                                onDisable = {
                                    cloudCopyOn = false
                                    FeatureUsageTracker.persistActiveModuleState(context, FeatureUsageTracker.TAG_CLOUD_DRIVE_SYNC, false)
                                },
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                }

                // Selection is kept as a set of strings. Toggling a target on twice, or off when
                // it is absent, leaves the set unchanged. A refresh does not reset the set, so
                // selections stay across reloads.
                DriveList(
                    folders = folders,
                    tron = tron,
                    isLoading = isLoading,
                    failure = failure,
                    selectedFiles = selectedFiles,
                    onToggle = { target, checked ->
                        selectedFiles = if (checked) selectedFiles + target else selectedFiles - target
                    },
                    onClearAll = { selectedFiles = emptySet() },
                    onRetry = { refreshCount += 1 },
                    onCloudCopy = onCloudCopy,
                    cloudSyncingFileId = cloudSyncingFileId.value,
                )
            }
        }
    }

    // Composed after the Box, so the dialog appears over the whole screen for as long as
    // showConsent stays true.
    if (showConsent) {
        // When no positive rate is known, the dialog gets a pointer to Billing instead of a blank
        // price.
        val rateDisclosure = priceLine.ifBlank { "The price for your account is shown in Billing" }
        // Confirm closes the dialog, records consent, starts and persists the copy, turns the toggle
        // on and sets meterActive, the flag the disposal helper reads later. Dismiss only closes the dialog, which leaves the toggle off.
        PayAsYouGoConsentDialog(
            featureTitle = "Cloud Drive Sync",
            rateText = rateDisclosure,
            description = "Your files stay on this phone. Turning this on keeps a second copy of every file you save, so you find it on your other phone as well.",
            onConfirm = {
                whoCallerDriveScreenLambda36(context, showConsentState, cloudCopyState, meterActive)
                // The file whose cloud button asked for this consent is sent now.
                vaultFiles.firstOrNull { it.fileId == pendingCloudFileId.value }?.let(onCloudCopy)
                pendingCloudFileId.value = null
            },
            onDismiss = { showConsent = false },
        )
    }
}

/*
 * Each helper unwraps or assigns the value of a Compose state holder, so a composable that reads
 * through one subscribes to that state and recomposes when a matching writer stores a new value.
 * The back button holds no state of its own: its caller supplies both the click action and whether
 * it appears highlighted.
 */
// Small state readers and writers used by the drive screen, plus its back button.

fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning to the state's value notifies every composable that read it, which then recomposes.
 */
private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFirstToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVaultFiles(
    state: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
): List<ContactDocumentVaultManager.ContactVaultFile> = state.value

private fun readFourthToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeFourthToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns null whenever the state holds no drive read failure.
 */
private fun readDriveFailure(state: MutableState<DriveReadFailure?>): DriveReadFailure? = state.value

fun readSelectedIds(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Reads intValue, the primitive accessor of MutableIntState, so the Int is not boxed.
 */
private fun readIntState(state: MutableIntState): Int = state.intValue

@Composable
private fun WhoCallerDriveBackButton(
    onBack: () -> Unit,
    highlighted: Boolean,
) {
    // The button fills the theme's minimum touch target while the icon inside stays 20 dp, so the
    // tappable area is larger than the drawn arrow.
    IconButton(
        onClick = onBack,
        modifier = Modifier.size(AppTokens.Spacing.touchTargetMin),
    ) {
        // When highlighted the arrow is tinted TronGold; otherwise it takes the current theme's
        // onSurfaceVariant color.
        TronIcon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(20.dp),
            tint = if (highlighted) TronGold else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/*
 * Shows a full-width glass card for the drive's cloud copy and switches cloud drive sync on. The
 * card passes its summary, flags and action callback to a helper that draws its content. The
 * switch-on routine first passes driveState and false to a helper. It then makes three
 * FeatureUsageTracker calls with one "CLOUD_DRIVE_SYNC" key, sets both grant and active states
 * true, and posts a console notice last.
 */
@Composable
private fun DriveCloudCopyCard(
    active: Boolean,
    synced: Boolean,
    summary: String,
    onAction: () -> Unit,
) {
    GlassmorphicCard(modifier = Modifier.fillMaxWidth(), shape = AppShape.card, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)) {
        // The helper takes summary first, so its argument order differs from this function's
        // parameter order.
        DriveCloudCopyCardContent(summary, active, synced, onAction)
    }
}

// Switches cloud drive sync on: records consent, starts metering, persists the module state and updates the screen state.
private fun whoCallerDriveScreenLambda36(context: Context, driveState: MutableState<Boolean>, realCloudDriveGranted: MutableState<Boolean>, cloudDriveActive: MutableState<Boolean>) {
    writeFirstToggle(driveState, false)
    // All three tracker calls use the same key string so they address one module.
    FeatureUsageTracker.setUserConsent(context, "CLOUD_DRIVE_SYNC", true)
    FeatureUsageTracker.startLocalMeter(context, "CLOUD_DRIVE_SYNC", "Cloud Drive Sync switched on")
    FeatureUsageTracker.persistActiveModuleState(context, "CLOUD_DRIVE_SYNC", true)
    writeSecondToggle(realCloudDriveGranted, true)
    writeFourthToggle(cloudDriveActive, true)
    // The notice is posted only after every state update above has run.
    TronConsoleNotifier.notify(context, "☁️ Cloud copy of your drive switched on")
}

/*
 * Draws the body of a cloud-copy card whose icon, title, body text and button all switch on
 * cloudOn, while tron swaps the Material colour scheme for the tron palette throughout. The
 * extra-service label appears only for a non-blank name, and the turn-on button only while copying
 * is off, where a tap calls the caller's onTurnOn.
 */
// Body of the drive cloud-copy card: the thumbnail icon, the title and body texts,
// the optional extra-service label and the turn-on button.

@Composable
private fun ColumnScope.DriveCloudCopyCardContent(
    extraService: String,
    tron: Boolean,
    cloudOn: Boolean,
    onTurnOn: () -> Unit,
) {
    // Everything is stacked in its own full-width column, so the caller's ColumnScope places this
    // block as a single child.
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 36dp tile tinted with primaryContainer at 70% alpha centres the 18dp icon below.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(AppShape.thumbnail)
                    .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon follows cloudOn: the done icon once copying is on, the upload icon
                // while it is off; tron turns the tint from primary to gold.
                TronIcon(
                    if (cloudOn) Icons.Filled.CloudDone else Icons.Filled.CloudUpload,
                    null,
                    Modifier.size(18.dp),
                    tint = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the texts whatever row width is left after the 36dp tile and 12dp
            // spacer, so long text wraps instead of pushing past the card.
            Column(Modifier.weight(1f)) {
                // When on, the title reports the current state; when off, it invites the user to
                // turn copying on.
                Text(
                    if (cloudOn) "Your drive is also kept in the cloud" else "Keep a copy in the cloud",
                    color = if (tron) TronText else MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = AppTokens.Type.titleSm),
                )
                // The body text follows the same cloudOn switch as the title, so the two always
                // describe the same state.
                Text(
                    if (cloudOn) "Every file you save is copied across, so you find it on your other phone too."
                    else "Your files stay on this phone. A copy in the cloud is an extra paid service.",
                    color = if (tron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd),
                )
            }
        }
        // isNotBlank hides both the label and its spacer for an empty or whitespace-only name: "
        // " shows nothing, while "Plus" shows "Extra paid service — Plus".
        if (extraService.isNotBlank()) {
            Spacer(Modifier.height(AppTokens.Spacing.xs))
            Text(
                "Extra paid service — $extraService",
                color = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium.copy(fontSize = AppTokens.Type.labelSm),
            )
        }
        // Once cloudOn is true, the button and its spacer are gone, so this card cannot call
        // onTurnOn again.
        if (!cloudOn) {
            Spacer(Modifier.height(AppTokens.Spacing.sm))
            GradientPrimaryButton("Turn on cloud copy", onTurnOn, Modifier.fillMaxWidth())
        }
    }
}

/*
 * Renders one drive folder as a card whose header row switches between a collapsed summary and an
 * expanded list of file rows. The card keeps no expansion state of its own: the caller passes
 * expanded and gets onToggle, so a header tap only reports the request, and nothing changes until
 * the caller flips the flag. Every color picks between the tron palette and the Material color
 * scheme from one flag read from a composition local. File taps leave through onFileClick, with
 * each row's file already bound.
 */
// Drive number card: a tappable header with the folder icon, headline,
// contact name and file count, and the expandable list of files kept in the folder.
@Composable
private fun DriveNumberCard(
    folder: DriveNumberFolder,
    expanded: Boolean,
    onToggle: () -> Unit,
    onFileClick: (ContactDocumentVaultManager.ContactVaultFile) -> Unit,
    onCloudCopy: (ContactVaultFile) -> Unit,
    cloudSyncingFileId: String?,
) {
    // Read once and reused for every tint so the whole card switches palette together, and a
    // change in the provided value recomposes the card.
    val useTronColors = WhoCallerThemeStyle.isTron()

    GlassmorphicCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Folder header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = AppTokens.Spacing.touchTargetMin)
                    .clickable(role = Role.Button, onClick = onToggle),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 36 dp tile around an 18 dp icon leaves 9 dp of tinted ground on each side;
                // the tile stays primaryContainer at 70% alpha in both palettes, and only the icon
                // tint follows useTronColors.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(AppShape.thumbnail)
                        .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The folder icon has no description because the headline text beside it
                    // already names the folder for accessibility services.
                    TronIcon(
                        imageVector = Icons.Default.Folder,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (useTronColors) TronGoldBright else MaterialTheme.colorScheme.primary
                    )
                }

                Spacer(modifier = Modifier.width(12.dp))

                // weight(1f) gives this column all the width left after the tile, both spacers and
                // the chevron, so long text ellipsizes instead of pushing the chevron off the
                // card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = folder.headline,
                        style = MaterialTheme.typography.titleSmall.copy(fontSize = AppTokens.Type.titleSm),
                        color = if (useTronColors) {
                            TronText
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Secondary contact name, only when it adds info beyond the headline.
                    if (folder.contactName.isNotBlank() && folder.contactName != folder.headline) {
                        // For example, with headline "Alex" and contactName "Alex" this line is
                        // skipped, as it is for a blank name, so the header never shows the same
                        // text twice.
                        Text(
                            text = folder.contactName,
                            style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd),
                            color = if (useTronColors) {
                                TronTextSecondary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // Only exactly 1 takes the singular: 0 gives "0 files" and 3 gives "3 files".
                    // The number comes from folder.fileCount, not from counting folder.files here.
                    Text(
                        text = if (folder.fileCount == 1) "1 file" else "${folder.fileCount} files",
                        style = MaterialTheme.typography.labelMedium.copy(fontSize = AppTokens.Type.labelSm),
                        color = if (useTronColors) {
                            TronGoldBright
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    // Collapsed preview of the file names, so it's obvious what
                    // lives under the folder without expanding it.
                    if (!expanded) {
                        // With files a.pdf and b.jpg this reads "a.pdf, b.jpg"; a long list is cut
                        // on screen after two lines, while the joined string itself holds every
                        // name.
                        Text(
                            text = folder.files.joinToString(", ") { it.fileName },
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = AppTokens.Type.labelLg),
                            color = if (useTronColors) {
                                TronTextSecondary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                Spacer(modifier = Modifier.width(8.dp))

                // Unlike the folder icon, the chevron gets a description naming the action and the
                // folder, swapped with expanded. The chevron has no click handler of its own; taps
                // on it land on the header row's clickable.
                TronIcon(
                    imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (expanded) {
                        "Hide the files kept under ${folder.headline}"
                    } else {
                        "Show the files kept under ${folder.headline}"
                    },
                    tint = if (useTronColors) TronGold else MaterialTheme.colorScheme.onSurfaceVariant,
                    size = 20.dp
                )
            }

            // File rows sit below the header Row, outside its clickable area, so tapping a file
            // opens it without collapsing the folder.
            if (expanded) {
                // Gap between the header and the first file row, shown only while expanded.
                Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
                // Rows appear in the order of folder.files, one per file, with no row when the
                // list is empty.
                folder.files.forEach { file ->
                    // A fresh tap lambda per render would count as a param change on
                    // every card recompose, missing DriveFileRow's skip.
                    val fileTap = remember(onFileClick, file) { { onFileClick(file) } }
                    // Each row gets the card's palette flag instead of reading it again, so row
                    // colors always match the header above them.
                    DriveFileRow(
                        file = file,
                        highlighted = useTronColors,
                        onOpen = fileTap,
                        onCloudCopy = { onCloudCopy(file) },
                        sending = file.fileId == cloudSyncingFileId,
                    )
                }
            }
        }
    }
}

/*
 * Draws one entry of a contact's document vault as a Compose row. The highlighted flag switches
 * every color at once: the icon, the button tint and both text lines move from the Material theme
 * colors to the tron gold and text colors.
 */
// One row of a contact's document list: an icon, the file name, its size and date,
// a button that copies it to the cloud (or shows that it is there), one that shares its link and
// one that opens the file.
@Composable
private fun DriveFileRow(
    file: ContactDocumentVaultManager.ContactVaultFile,
    highlighted: Boolean,
    onOpen: () -> Unit,
    onCloudCopy: () -> Unit,
    sending: Boolean,
) {
    val context = LocalContext.current
    // The minimum height comes from the touch-target token, so a row with a single short line
    // stays large enough to tap comfortably.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AppTokens.Spacing.touchTargetMin)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is chosen per file by driveFileIcon. It has no content description because the
        // trailing button already gives screen readers "Open" plus the file name.
        TronIcon(
            driveFileIcon(file),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (highlighted) TronGold else MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(10.dp))
        // The weight gives this column all the width left after the fixed icon, spacers and
        // button. Long names then ellipsize instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            // A long file name may wrap onto a second line before it is cut with an ellipsis.
            Text(
                text = file.fileName,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = AppTokens.Type.bodyMd),
                color = if (highlighted) TronText else MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The size and date are joined by a spaced hyphen on one line, which is truncated if
            // too wide.
            Text(
                text = "${file.formattedSize} - ${file.formattedDate}",
                style = MaterialTheme.typography.labelSmall.copy(fontSize = AppTokens.Type.labelSm),
                color = if (highlighted) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        if (sending) {
            androidx.compose.material3.CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            TronIconButton(
                onClick = onCloudCopy,
                icon = if (file.cloudUrl.isNotBlank()) Icons.Filled.CloudDone else Icons.Filled.CloudUpload,
                contentDescription = if (file.cloudUrl.isNotBlank()) "Copy ${file.fileName} to the cloud again" else "Copy ${file.fileName} to the cloud",
                size = 18.dp,
                tint = if (highlighted) TronGold else MaterialTheme.colorScheme.primary
            )
        }
        TronIconButton(
            onClick = com.example.ui.components.ShareFileAction(file, context),
            icon = Icons.Default.Share,
            contentDescription = "Share the link of ${file.fileName}",
            size = 18.dp,
            tint = if (highlighted) TronGold else MaterialTheme.colorScheme.primary
        )
        // Only this button reacts to taps, by calling onOpen. The row itself has no click handler.
        TronIconButton(
            onClick = onOpen,
            icon = Icons.Default.OpenInNew,
            contentDescription = "Open ${file.fileName}",
            size = 18.dp,
            tint = if (highlighted) TronGold else MaterialTheme.colorScheme.primary
        )
    }
}

/*
 * Draws a centred placeholder of an icon tile, a heading and a hint; all colours come from one
 * boolean, and nothing is stored between recompositions.
 */
// Empty-state block shown when no file has been saved for a number, with an
// icon, a title and a hint line. Uses the Tron palette when the flag is set,
// and the Material theme otherwise.
@Composable
private fun DriveEmptyState(useTron: Boolean) {
    // Full width with centred alignment keeps every child centred in any parent width, and
    // Arrangement.Top holds the block at the top when the column gets extra height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppTokens.Spacing.xl)
            .padding(horizontal = AppTokens.Spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clipping comes before the background so the fill takes the thumbnail shape; in the other
        // order the corners would be painted square. The tile colour stays on the Material scheme
        // even when the Tron flag is set.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(AppShape.thumbnail)
                .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)),
            contentAlignment = Alignment.Center
        ) {
            // The null description treats the glyph as decorative, since the heading carries the
            // meaning. A 30 dp glyph in the 64 dp tile leaves (64 - 30) / 2 = 17 dp on each side.
            TronIcon(
                Icons.Default.FolderOpen,
                null,
                Modifier.size(30.dp),
                if (useTron) TronGoldBright else MaterialTheme.colorScheme.primary
            )
        }

        // The medium gap separates the tile from the heading.
        Spacer(Modifier.height(AppTokens.Spacing.md))

        // Only the font size is replaced by the token, so the rest of the titleMedium style still
        // follows the theme.
        Text(
            text = "Nothing saved here yet",
            color = if (useTron) TronText else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = AppTokens.Type.titleSm
            )
        )

        // The extra-small gap keeps the hint visually tied to its heading.
        Spacer(Modifier.height(AppTokens.Spacing.xs))

        Text(
            text = "When you keep a file against a number, it will appear here.",
            color = if (useTron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = AppTokens.Type.bodyMd
            )
        )
    }
}

/*
 * Renders a centered error panel for a failed Drive read: an error icon in a tinted rounded box,
 * then the failure's headline and guidance, then a full-width retry button. The tronStyle flag
 * switches the icon and text colors between the Tron palette and Material color roles. The icon
 * background always uses the Material error container, whatever the style. The panel holds no
 * state of its own, and a retry is passed straight to the caller through onRetry.
 */
/** Explains why the Drive folders could not be read and offers a retry. */
@Composable
private fun DriveFailureState(
    failure: DriveReadFailure,
    tronStyle: Boolean,
    onRetry: () -> Unit,
) {
    // The two chained padding calls apply xl above and below and lg at the sides. Because the
    // Column fills the width, its children are centered against the whole row rather than against
    // the widest child.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = AppTokens.Spacing.xl)
                .padding(horizontal = AppTokens.Spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box is clipped to the thumbnail shape before the background is drawn, so the
        // 55%-alpha error-container fill takes that shape instead of a square.
        Box(
            modifier =
                Modifier
                    .size(64.dp)
                    .clip(AppShape.thumbnail)
                    .background(
                        MaterialTheme.colorScheme.errorContainer
                            .copy(alpha = 0.55f),
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // The 30dp icon sits centered in the 64dp box, leaving 17dp on each side. It has no
            // content description because the headline below states the failure.
            TronIcon(
                imageVector = Icons.Default.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint =
                    if (tronStyle) {
                        TronGoldBright
                    } else {
                        MaterialTheme.colorScheme.error
                    },
            )
        }
        // The panel uses md spacing before the headline and before the button, but only xs between
        // headline and guidance, so the two texts read as one group.
        Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
        Text(
            text = failure.headline,
            style =
                MaterialTheme.typography.titleMedium.copy(
                    fontSize = AppTokens.Type.titleSm,
                ),
            fontWeight = FontWeight.Bold,
            color = if (tronStyle) TronText else MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.xs))
        Text(
            text = failure.guidance,
            style =
                MaterialTheme.typography.bodyMedium.copy(
                    fontSize = AppTokens.Type.bodyMd,
                ),
            color = if (tronStyle) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
        // Tapping the button does nothing but call onRetry; any reload is left to the caller.
        GradientPrimaryButton(
            label = "Try again",
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** The drive's files, read on the caller's (IO) dispatcher; newest first across every contact. */
private fun readDriveOutcome(context: Context): List<ContactVaultFile> =
    ContactDocumentVaultManager.getAllVaultFilesAcrossContacts(context)

/** The stored cloud-copy setting: the paid add-on is allowed and switched on. */
private fun readCloudCopyOn(context: Context): Boolean =
    ContactDocumentVaultManager.isCloudSyncAddOnActive(context)

/** Closes the screen's own vault meter, if this screen opened it. */
private fun WhoCallerDriveMeterDispose(meter: SurfaceMeter, context: Context) {
    meter.close(context, FeatureUsageTracker.TAG_CLOUD_STORAGE_VAULT)
}

/**
 * Stops the cloud-copy meter that the consent on this screen started ([meterActive] true); the
 * add-on itself stays switched on.
 */
private fun WhoCallerDriveStateDispose(context: Context, meterActive: MutableState<Boolean>) {
    if (meterActive.value) FeatureUsageTracker.stopLocalMeter(context, FeatureUsageTracker.TAG_CLOUD_DRIVE_SYNC)
}

/*
 * Lists the drive's folders under their summary line, one DriveNumberCard each. A folder is open
 * while its key is in selectedFiles. A failed read shows its panel above whatever list the last
 * good read left; the first read shows a spinner, an empty drive the empty state.
 */
@Composable
private fun DriveList(
    folders: List<DriveNumberFolder>,
    tron: Boolean,
    isLoading: Boolean,
    failure: DriveReadFailure?,
    selectedFiles: Set<String>,
    onToggle: (String, Boolean) -> Unit,
    onClearAll: () -> Unit,
    onRetry: () -> Unit,
    onCloudCopy: (ContactVaultFile) -> Unit,
    cloudSyncingFileId: String?,
) {
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxWidth()) {
        if (failure != null) DriveFailureState(failure, tron, onRetry)
        when {
            isLoading && folders.isEmpty() -> Box(Modifier.fillMaxWidth().padding(AppTokens.Spacing.xl), contentAlignment = Alignment.Center) {
                androidx.compose.material3.CircularProgressIndicator(color = if (tron) TronGold else MaterialTheme.colorScheme.primary)
            }
            folders.isEmpty() -> if (failure == null) DriveEmptyState(tron)
            else -> androidx.compose.foundation.lazy.LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            driveSummaryLabel(folders),
                            modifier = Modifier.weight(1f),
                            color = if (tron) TronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        if (selectedFiles.isNotEmpty()) {
                            androidx.compose.material3.TextButton(onClick = onClearAll) { Text("Close all") }
                        }
                    }
                }
                items(folders.size, key = { folders[it].key }) { index ->
                    val folder = folders[index]
                    val expanded = folder.key in selectedFiles
                    DriveNumberCard(
                        folder = folder,
                        expanded = expanded,
                        onToggle = { onToggle(folder.key, !expanded) },
                        onFileClick = { ContactDocumentVaultManager.openVaultFile(context, it) },
                        onCloudCopy = onCloudCopy,
                        cloudSyncingFileId = cloudSyncingFileId,
                    )
                }
            }
        }
    }
}

/** The cloud-copy switch: turning it on asks [onEnable], turning it off calls [onDisable]. */
@Composable
private fun VaultTernarySync(enabled: Boolean, onEnable: () -> Unit, onDisable: () -> Unit) {
    androidx.compose.material3.Switch(
        checked = enabled,
        onCheckedChange = { on -> if (on) onEnable() else onDisable() },
    )
}
