/*
 * Shows a drive screen that lists files read from a local vault as folder rows, offers a
 * pay-as-you-go cloud copy toggle with its hourly price, and meters the screen while it is open.
 * On first composition a meter is opened, and two disposable effects pass the meter and an active
 * flag to cleanup helpers when the screen leaves composition. A LaunchedEffect keyed on a refresh
 * counter reads the drive on the IO dispatcher and stores either the files or a named failure. It
 * then clears the loading flag and reads the stored cloud copy setting. Turning the copy on always
 * goes through a consent dialog, and only that dialog's confirm sets the toggle and the meter
 * flag; turning it off skips the dialog.
 */
package com.example.ui.screens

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
import androidx.compose.material.icons.Icons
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
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronMuted
import com.example.ui.theme.tronMutedDim
import com.example.ui.theme.tronText
import com.example.util.ComputeBillingManager
import com.example.util.ContactDocumentVaultManager
import com.example.util.FeatureUsageTracker
import com.example.util.SafeLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    var cloudCopyOn by remember { mutableStateOf(false) }
    var showConsent by remember { mutableStateOf(false) }

    // The files read from the drive.
    var vaultFiles by remember { mutableStateOf<List<ContactDocumentVaultManager.ContactVaultFile>>(emptyList()) }
    // Starts true and is set false after the first load. Nothing sets it back to true, so on a
    // refresh the earlier list stays visible while the folder is read again.
    var isLoading by remember { mutableStateOf(true) }
    // Null means the last finished read succeeded, or that no read has finished yet.
    var driveFailure by remember { mutableStateOf<DriveReadFailure?>(null) }
    // Files currently selected in the list.
    var selectedFiles by remember { mutableStateOf<Set<String>>(emptySet()) }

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
                                tint = if (tron) tronGoldBright else MaterialTheme.colorScheme.primary,
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Text(
                                "WhoCaller Drive",
                                color = if (tron) tronText else MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    },
                    navigationIcon = { WhoCallerDriveNavigationIcon(onBack = onBack, tron = tron) },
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
                                tint = if (tron) tronGoldBright else MaterialTheme.colorScheme.primary,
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
                // The count comes from folders, the grouped result of buildDriveFolders, not from
                // vaultFiles, so it shows how many folder entries were built.
                if (tron) TronSectionRule(label = "CloudStorageVault", countLabel = "${folders.size} FILES INDEXED")

                Text(
                    "Files you import from your other phone are tucked away here. The dialer never sees them, so nobody can find them by dialling a number.",
                    color = if (tron) tronMuted else MaterialTheme.colorScheme.onSurfaceVariant,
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
                        statusColor = if (cloudCopyOn) tronGold else tronMutedDim,
                    ) {
                        Text("CLOUD COPY", color = tronMuted, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                        ) {

                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "Pay as you go",
                                    color = tronText,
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
                                    color = tronMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Shown only when priceLine is non-blank, which happens only for a
                                // positive hourly rate.
                                if (priceLine.isNotBlank()) {
                                    Spacer(modifier = Modifier.height(6.dp))
                                    Text(
                                        priceLine,
                                        color = tronGold,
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
        // Confirm closes the dialog, turns the copy on and sets meterActive, the flag the disposal
        // helper reads later. Dismiss only closes the dialog, which leaves the toggle off.
        PayAsYouGoConsentDialog(
            featureName = "Cloud Drive Sync",
            rateDisclosure = rateDisclosure,
            meaning = "Your files stay on this phone. Turning this on keeps a second copy of every file you save, so you find it on your other phone as well.",
            onConfirm = {
                showConsent = false
                cloudCopyOn = true
                meterActive.value = true
            },
            onDismiss = { showConsent = false },
        )
    }
}
