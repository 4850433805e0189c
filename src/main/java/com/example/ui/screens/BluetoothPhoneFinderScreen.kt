/*
 * Shows the Bluetooth phone finder screen, where phones heard nearby are listed and the user can
 * give a detected device a custom label. Each signal the scanner hears goes into the tracker, and
 * the tracker's version flow tells the screen to take a new snapshot of the devices. Permission
 * and radio state are held as Compose state. They are read at first composition, updated by the
 * permission result, and read again on every resume, and together they decide when the scan effect
 * starts the scanner. A three-second tick makes the screen take a fresh snapshot even when no new
 * signal arrives. A dialog reads and writes the custom names for whichever address is set as the
 * one being renamed.
 */
package com.example.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.ui.components.GlassmorphicCard
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.util.BluetoothDeviceNames
import com.example.util.BluetoothScanAvailability
import com.example.util.BluetoothSignalScanner
import com.example.util.ClosenessBand
import com.example.util.FeatureUsageTracker
import com.example.util.FindMyPhoneReading
import com.example.util.FindMyPhoneSignal
import com.example.util.NearbyPhone
import com.example.util.NearbyPhoneTracker
import com.example.util.SafeLog
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.delay

private const val LOG_TAG = "BluetoothPhoneFinder"

/**
 * Bluetooth Phone Finder — lists phones heard nearby over Bluetooth (see
 * [BluetoothSignalScanner] and [NearbyPhoneTracker]) and lets the user give a
 * detected device a custom name.
 */
@Composable
fun BluetoothPhoneFinderScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current

    // --- Metering entry/exit (see [FeatureUsageTracker]) ---
    DisposableEffect(Unit) {
        // Metering starts when the screen enters composition and is stopped by the matching
        // onDispose, so the two calls always come as a pair.
        FeatureUsageTracker.ensureMeteringActive(
            context,
            "BLUETOOTH_PHONE_FINDER",
            "Screen Entry",
        )
        // Stops the metered session when the screen leaves composition.
        FeatureSessionDisposable(context)
    }

    // --- OBSERVE: live scanner state ---
    val lifecycleOwner = LocalLifecycleOwner.current
    // Owned here so the UI can react to the tracker's version changes.
    val tracker = remember { NearbyPhoneTracker() }
    // Built once per composition lifetime, so the callback always sends signals to the same
    // remembered tracker.
    val scanner = remember {
        BluetoothSignalScanner(context) { signal -> tracker.onHeard(signal) }
    }
    val availability = scanner.availability.collectAsState()

    // Read synchronously so the first frame already reflects a grant made in an earlier session.
    val permissionGranted = remember { mutableStateOf(BluetoothSignalScanner.hasPermission(context)) }
    // Only ever flipped to true after a request has actually been fired and
    // the system callback returned denied — distinct from "not asked yet".
    val permissionRequested = remember { mutableStateOf(false) }
    // radioAvailable records whether the device has an adapter at all, while radioOn below says
    // whether it can be used now.
    val radioAvailable = remember { mutableStateOf(BluetoothSignalScanner.adapter(context) != null) }
    val radioOn = remember { mutableStateOf(BluetoothSignalScanner.isRadioAvailable(context)) }

    // Bumping this re-runs the scan effect below even when permission/radio
    // state hasn't changed.
    val rescanCount = remember { mutableIntStateOf(0) }

    // --- PERMISSION REQUEST (fired once when the screen opens, if not granted yet) ---
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val nowGranted = BluetoothSignalScanner.requiredPermissions().any { results[it] == true }
        // Any single grant counts as success: if the result maps one required permission to true
        // and another to false, nowGranted is true.
        permissionGranted.value = nowGranted
        if (!nowGranted) permissionRequested.value = true
    }
    LaunchedEffect(Unit) {
        if (!permissionGranted.value) {
            // Keyed on Unit, so the request fires at most once per entry to the screen, and only
            // when no grant was present at composition.
            permissionLauncher.launch(BluetoothSignalScanner.requiredPermissions())
        }
    }

    // --- RE-CHECK PERMISSION/RADIO ON RESUME ---
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Settings can change while the screen is in the background, so all three values
                // are read again each time it returns to the foreground.
                permissionGranted.value = BluetoothSignalScanner.hasPermission(context)
                radioAvailable.value = BluetoothSignalScanner.adapter(context) != null
                radioOn.value = BluetoothSignalScanner.isRadioAvailable(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // --- FOREGROUND LIFECYCLE CONTROL ---
    // `rescanCount.intValue` is part of the key so bumping it restarts the
    // scan even when permission/radio haven't changed.
    LaunchedEffect(permissionGranted.value, radioOn.value, rescanCount.intValue) {
        // The scanner starts only when permission and radio are both on. A bump of rescanCount
        // re-runs this check with the same values.
        if (permissionGranted.value && radioOn.value) {
            scanner.start()
        }
    }
    DisposableEffect(Unit) {
        // Stops scanning when the screen leaves composition, independent of the start effect's
        // keys.
        onDispose { scanner.stop() }
    }

    // Ticks every 3 seconds so the time-based figures below are recomputed.
    val clockNow = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        // The loop ends only when its coroutine is cancelled as the screen leaves composition.
        while (true) {
            delay(3_000)
            clockNow.intValue = clockNow.intValue + 1
        }
    }
    val trackerVersion = tracker.version.collectAsState()
    // Keyed on the clock tick as well, so the snapshot is taken again against
    // a fresh time even while no new signal arrives.
    val liveNow = remember(clockNow.intValue) { System.currentTimeMillis() }
    // Recomputed when a new signal bumps the version or the clock ticks, whichever comes first.
    val devices = remember(trackerVersion.value, clockNow.intValue) { tracker.snapshot(liveNow) }

    // --- PERSONALISED DEVICE NAMES ---
    // User-chosen labels, keyed by device address. [renameRevision.intValue]
    // is only ever used as `remember`'s key so `displayNames` is read again
    // when a rename is saved or cleared.
    val renameRevision = remember { mutableIntStateOf(0) }
    // Loaded from storage only when renameRevision changes, not on every recomposition.
    val displayNames = remember(renameRevision.intValue) {
        BluetoothDeviceNames.allCustomNames(context)
    }
    val renamingDevice = remember { mutableStateOf<String?>(null) }  // address being renamed, or null
    val renameDraft = remember { mutableStateOf("") }

    // --- RENDER ---
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("bluetooth_phone_finder_screen"),
        topBar = { BluetoothFinderTopBar(onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        BluetoothFinderContent(
            permissionLauncher,
            context,
            devices,
            liveNow,
            displayNames,
            permissionGranted,
            permissionRequested,
            radioAvailable,
            radioOn,
            availability,
            rescanCount,
            renamingDevice,
            renameDraft,
            padding,
        )
    }

    // The address is copied into a local so the callbacks keep it even after renamingDevice is
    // reset to null.
    val renamingAddress = renamingDevice.value
    if (renamingAddress != null) {
        RenamePhoneDialog(
            renameDraft.value,
            renamingAddress,
            { newName ->
                val address = renamingAddress
                // The write comes before the revision bump, so the re-read of displayNames sees
                // the new name.
                BluetoothDeviceNames.setCustomName(context, address, newName)
                renameRevision.intValue += 1  // re-read the (now changed) mapping once
                renamingDevice.value = null
            },
            {
                val address = renamingAddress
                // Goes down the same write path as saving, but with an empty name, and then
                // refreshes and closes the dialog in the same way.
                BluetoothDeviceNames.setCustomName(context, address, "")
                renameRevision.intValue += 1
                renamingDevice.value = null
            },
            { renamingDevice.value = null },
        )
    }
}

/*
 * Builds the Bluetooth phone-finder screen: a top bar, plus a content area that shows exactly one
 * panel. It picks the panel by checking, in order, permission, adapter presence, radio state and
 * scan availability, and falls through to the live search. All screen state lives in Compose state
 * holders created by the caller and passed down, with small get and set helpers reading and
 * writing them. observeBluetoothState refreshes the permission, adapter and radio flags on every
 * resume. When the live search reports a phone, its address and name are written back into the
 * caller's holders.
 */
/**
 * Reading value during composition subscribes that composition to the holder, so a later write
 * through the matching setter recomposes the panel choice.
 */
private fun isPermissionGranted(state: MutableState<Boolean>): Boolean = state.value

private fun setPermissionGranted(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}


private fun setPermissionRationaleShown(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun isPermissionRationaleShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * Holds whether an adapter exists at all; the resume observer sets it from a non-null adapter
 * lookup.
 */
private fun isAdapterPresent(state: MutableState<Boolean>): Boolean = state.value

private fun setAdapterPresent(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun isBluetoothEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setBluetoothEnabled(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * Uses intValue on the int-specialised holder, so the count is read without boxing.
 */
private fun getRetryCount(state: MutableIntState): Int = state.intValue

private fun setRetryCount(state: MutableIntState, count: Int) {
    state.intValue = count
}

private fun getScanAvailability(state: State<BluetoothScanAvailability>): BluetoothScanAvailability = state.value


/**
 * Written as a DisposableEffectScope extension because it returns that effect's onDispose result,
 * so it can only be called inside a DisposableEffect block. The effect's keys decide when the
 * observer is torn down and registered again.
 */
private fun DisposableEffectScope.observeBluetoothState(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    permissionGranted: MutableState<Boolean>,
    adapterPresent: MutableState<Boolean>,
    bluetoothEnabled: MutableState<Boolean>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // The user may have just switched Bluetooth on or granted the permission in the
            // system settings, so re-read permission, adapter and radio state on resume.
            setPermissionGranted(permissionGranted, BluetoothSignalScanner.hasPermission(context))
            // Adapter presence and radio state are read separately, so a device with an adapter
            // but Bluetooth switched off reaches the Bluetooth-off card rather than the no-radio
            // card.
            setAdapterPresent(adapterPresent, BluetoothSignalScanner.adapter(context) != null)
            setBluetoothEnabled(bluetoothEnabled, BluetoothSignalScanner.isRadioAvailable(context))
        }
    }
    // A newly added lifecycle observer is sent the events that bring it up to the owner's current
    // state. If the screen is already resumed, ON_RESUME arrives at once and the flags get their
    // first reading here.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops it from writing into holders that belong to a
    // composition that has left the screen.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun getSignalLevel(state: MutableIntState): Int = state.intValue

private fun getScanTicks(state: MutableIntState): Int = state.intValue

/**
 * Holds the address last written by the live search's onFound callback.
 */
private fun getFoundAddress(state: MutableState<String?>): String? = state.value

private fun setFoundAddress(state: MutableState<String?>, address: String) {
    state.value = address
}

private fun setFoundName(state: MutableState<String>, name: String) {
    state.value = name
}

private fun getFoundName(state: MutableState<String>): String = state.value

/**
 * Top bar with a back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BluetoothFinderTopBar(onBack: () -> Unit) {
    // Gives the back button the touchMin token size so its tap area meets the minimum touch
    // target.
    TopAppBar(
        title = {
            Text(
                text = "Phone Finder",
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics { heading() },
            )
        },
        navigationIcon = {
            IconButton(onClick = onBack, modifier = Modifier.size(AppTokens.Layout.touchMin)) {
                // The "Back" description is what screen readers announce for this arrow icon.
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "Back",
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
    )
}

/**
 * Takes mutable holders rather than plain values so panels can write back: the retry action bumps
 * the count and the live search stores the found phone. The launcher must be registered for a
 * string array of permissions mapped to grant results.
 */
@Composable
private fun BluetoothFinderContent(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    phones: List<NearbyPhone>,
    timeMillis: Long,
    namesByAddress: Map<String, String>,
    permissionGranted: MutableState<Boolean>,
    permissionRationaleShown: MutableState<Boolean>,
    adapterPresent: MutableState<Boolean>,
    bluetoothEnabled: MutableState<Boolean>,
    scanAvailability: State<BluetoothScanAvailability>,
    retryCount: MutableIntState,
    foundAddress: MutableState<String?>,
    foundName: MutableState<String>,
    padding: PaddingValues,
) {
    // The caller's padding is applied before the background, so the background fills only the area
    // left below the top bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // The first true branch wins. For example, with the permission missing and Bluetooth off,
        // only the permission gate shows, and the Bluetooth-off card appears after the permission
        // is granted.
        when {
            // Nothing works without the permission, so it is asked for first.
            !isPermissionGranted(permissionGranted) -> {
                PermissionGate(
                    false,
                    onRequest = { launcher.launch(BluetoothSignalScanner.requiredPermissions()) },
                    onOpenSettings = { openAppSettings(context) },
                )
            }

            !isAdapterPresent(adapterPresent) -> {
                // The device has no Bluetooth adapter at all.
                MessageCard(
                    Icons.Default.BluetoothDisabled,
                    "No short-range radio here",
                    "This phone cannot look for nearby phones, so there is nothing to search with.",
                    tag = "bluetooth_finder_no_radio",
                )
            }

            !isBluetoothEnabled(bluetoothEnabled) -> {
                // Bluetooth is off. Say so and offer the settings that turn it back on.
                MessageCard(
                    Icons.Default.BluetoothDisabled,
                    "Switch on Bluetooth",
                    "WhoCaller looks for nearby phones through your phone's short-range signal. Turn Bluetooth on and the search starts by itself.",
                    tag = "bluetooth_finder_bluetooth_off",
                    actionLabel = "Open Bluetooth settings",
                    onAction = { openBluetoothSettings(context) },
                )
            }

            // Passes false so the gate is shown in its not-granted form and the Grant button stays
            // enabled.
            getScanAvailability(scanAvailability) == BluetoothScanAvailability.NOT_ALLOWED -> {
                // The scan was not allowed, so ask for the permission again.
                PermissionGate(
                    false,
                    onRequest = { launcher.launch(BluetoothSignalScanner.requiredPermissions()) },
                    onOpenSettings = { openAppSettings(context) },
                )
            }

            // Each tap adds exactly one, so a count of 2 becomes 3. Repeated taps keep increasing
            // it.
            getScanAvailability(scanAvailability) == BluetoothScanAvailability.REFUSED -> {
                // The phone refused the scan; bumping the retry count lets the search start again.
                MessageCard(
                    Icons.Default.Warning,
                    "The search could not start",
                    "Your phone turned the search away. Give it one more try and the reading will start climbing.",
                    tag = "bluetooth_finder_search_failed",
                    actionLabel = "Try again",
                    onAction = { setRetryCount(retryCount, getRetryCount(retryCount) + 1) },
                )
            }

            else -> LiveSearch(
                phones,
                timeMillis,
                namesByAddress,
                onName = { address, name ->
                    setFoundAddress(foundAddress, address)
                    setFoundName(foundName, name)
                },
            )
        }
    }
}

/*
 * Shows nearby phones in a searchable list, with a radar panel that follows one of them.
 * LiveSearch holds the query text and lays names from namesBy, keyed by address, over the scanned
 * phones. It then filters them by name and picks the first fresh match as the radar target, whose
 * warmth comes from FindMyPhoneSignal. FindByNameField holds no state of its own: its edits and
 * its clear button write back into LiveSearch's query. A change to phones, the trimmed query or
 * namesBy reruns the filter.
 */
@Composable
private fun LiveSearch(
    phones: List<NearbyPhone>,
    accent: Long,
    namesBy: Map<String, String>,
    onName: (String, String) -> Unit,
) {
    // Kept with remember rather than rememberSaveable, so the query is lost if this composable
    // leaves composition.
    var query by remember { mutableStateOf("") }
    // The trimmed text drives both the filter and the summary. Input of only spaces counts as
    // empty and shows every phone, and " tab " matches "Tablet".
    val clean = query.trim()

    // Overlay the names given to phones by address, then match the query
    // against those names.
    val named = remember(phones, clean, namesBy) {
        // A name from namesBy replaces the scanned one. A phone with no name at all never matches
        // a non-empty query. For example, if phone A is scanned as "Tab" but namesBy maps its
        // address to "Kitchen", the query "kit" keeps A and "tab" drops it.
        phones
            .map { phone -> namesBy[phone.address]?.let { phone.copy(name = it) } ?: phone }
            .filter { phone -> clean.isEmpty() || phone.name?.trim()?.contains(clean, ignoreCase = true) == true }
    }

    // The first fresh phone that passes the filter is the radar target.
    val target = named.firstOrNull { it.isFresh }
    // With no fresh phone among the matches, the target is null and warmth is 0, so the radar
    // still draws.
    val warmth = target?.let { FindMyPhoneSignal.warmthPercent(it.signalStrength) } ?: 0

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("bluetooth_finder_list"),
        contentPadding = PaddingValues(
            start = AppTokens.Spacing.screenH,
            top = AppTokens.Spacing.md,
            end = AppTokens.Spacing.screenH,
            bottom = AppTokens.Spacing.xl,
        ),
        verticalArrangement = Arrangement.spacedBy(AppTokens.Card.gap),
    ) {
        item(key = "search") {
            FindByNameField(
                value = query,
                onValueChange = { query = it },
            )
        }

        // Phones given a name, listed ahead of the scan results.
        if (namesBy.isNotEmpty()) {
            item(key = "named_phones") {
                NamedPhonesCard(namesBy, onName)
            }
        }

        item(key = "radar") { RadarPanel(warmth, target) }

        // The search field and radar stay visible, but with no phones scanned the summary and rows
        // are replaced by a placeholder.
        if (phones.isEmpty()) {
            item(key = "looking") { scanningItem() }
        } else {
            item(key = "summary") {
                // Equal sizes mean the filter removed nothing, which is always the case for a
                // blank query, so the total is shown. Otherwise the match count is shown with the
                // query. For example, 3 phones of which one matches "tab" gives "1 phone answers
                // to \"tab\"", and no matches gives "0 phones answer to …".
                val summary =
                    if (named.size == phones.size && phones.size == 1) {
                        "1 phone nearby"
                    } else if (named.size == phones.size) {
                        "${phones.size} phones nearby"
                    } else if (named.size == 1) {
                        "1 phone answers to \"$clean\""
                    } else {
                        "${named.size} phones answer to \"$clean\""
                    }
                Text(
                    text = summary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelLg,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Reached only when phones is non-empty, so this placeholder means the name filter
            // removed every phone.
            if (named.isEmpty()) {
                item(key = "no_name_match") { noMatchItem() }
            }

            // Addresses must be distinct among the matches, because LazyColumn requires unique
            // item keys.
            items(named, key = { it.address }) { phone ->
                // Keyed by address, so each phone keeps its row as the list updates.
                val customName = namesBy[phone.address]
                GlassmorphicCard(modifier = Modifier.testTag("bluetooth_finder_phone"), shape = AppShape.innerPanel) {
                    NearbyPhoneCardContent(
                        FindMyPhoneSignal.reading(phone.signalStrength),
                        phone,
                        accent,
                        { onName(phone.address, customName ?: phone.name?.trim().orEmpty()) },
                        customName ?: phone.displayName,
                        customName,
                        phone.name?.trim()?.takeIf { it.isNotEmpty() },
                    )
                }
            }
        }
    }
}

@Composable
private fun FindByNameField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller owns the text, so the field shows only what onValueChange has written back into
    // value.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = true,
        readOnly = false,
        placeholder = {
            Text("Leave blank to find any phone nearby", fontSize = AppTokens.Type.bodyMd)
        },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = if (value.isNotEmpty()) {
            {
                // Clearing sends "" through the same callback as typing, so LiveSearch resets its
                // query and shows every phone again.
                IconButton(onClick = { onValueChange("") }) {
                    Icon(Icons.Filled.Close, contentDescription = "Clear")
                }
            }
        } else {
            // With no text, the trailing slot is left empty and the clear button is removed.
            null
        },
        singleLine = true,
        shape = AppShape.pill,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
        ),
    )
}

/*
 * Two stateless composables for naming phones: a clear button that resets the typed name by
 * sending an empty string to the caller's query callback, and a card that lists every named phone
 * with a delete button that passes that phone's code and name back to the caller. The caller owns
 * both the query text and the name map and must update them in response to these callbacks. Click
 * lambdas are remembered against their inputs, so they are rebuilt only when those inputs change.
 */
/** Clears the typed phone name. */
@Composable
private fun ClearNameButton(onQueryChange: (String) -> Unit) {
  // The lambda is keyed on onQueryChange, so it is rebuilt only when the caller passes a different
  // callback.
  IconButton(
      onClick = remember(onQueryChange) { { onQueryChange("") } },
      modifier = Modifier.size(48.dp),
  ) {
    Icon(Icons.Filled.Clear, contentDescription = null)
  }
}

/**
 * Lists the phones the user has named, each with its device code for reference.
 *
 * @param names named phones, keyed by device code.
 * @param onForget called with the device code and name of a listed phone.
 */
@Composable
private fun NamedPhonesCard(names: Map<String, String>, onForget: (String, String) -> Unit, modifier: Modifier = Modifier) {
  GlassmorphicCard(
      modifier = modifier.fillMaxWidth().testTag("bluetooth_finder_named_phones"),
      shape = AppShape.innerPanel,
  ) {
    Column(modifier = Modifier.padding(AppTokens.Spacing.md)) {
      Text(
          "Phones you have named",
          color = MaterialTheme.colorScheme.onSurface,
          fontSize = AppTokens.Type.bodyLg,
          fontWeight = FontWeight.Bold,
      )
      Spacer(Modifier.height(AppTokens.Spacing.xs))
      // Rows appear in the map's own iteration order, and an empty map leaves only the heading.
      names.forEach { (code, name) ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = AppTokens.Spacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
          // Weight 1 gives the text column all width left after the 48 dp button, so long names
          // are cut to one line instead of pushing the button off the row.
          Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTokens.Type.bodyLg,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            Text(
                "Device code $code",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTokens.Type.labelSm,
                maxLines = 1,
            )
          }
          // Keying on code and name rebuilds the handler when this row shows a different phone, so
          // a tap never reports a previous row's pair.
          val forget = remember(onForget, code, name) { { onForget(code, name) } }
          IconButton(
              onClick = forget,
              modifier = Modifier.size(48.dp),
          ) {
            Icon(Icons.Filled.Delete, contentDescription = null)
          }
        }
      }
    }
  }
}

/*
 * Draws a Bluetooth phone-finder screen: an animated radar panel that places a found device by
 * signal strength, a card row for one found device with a rename button, and the set of runtime
 * permissions needed to scan. Both composables pass the device's signal strength through
 * FindMyPhoneSignal.reading to get a colour and a description, so the radar, the labels and the
 * card text agree. A nickname given by the user replaces the device's broadcast name, and on the
 * radar it switches the accent to a fixed colour. The permission helper is separate from the two
 * composables and picks its set by Android version.
 */


@Composable
fun rememberBluetoothPermissions(): Array<String> = remember {
    buildList {
        // BLUETOOTH and BLUETOOTH_ADMIN are requested on every version, alongside the
        // version-specific set below.
        add(Manifest.permission.BLUETOOTH)
        add(Manifest.permission.BLUETOOTH_ADMIN)
        // Android 12 (API 31, S) brought in separate runtime permissions for scanning, connecting
        // and advertising.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
        } else {
            // Before Android 12, Bluetooth discovery needed location permission, so both location
            // levels are requested instead.
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }.toTypedArray()
}

/*
 * Renders the body of a card for one nearby phone found over Bluetooth, inside a column the caller
 * supplies. A NearbyPhone and its FindMyPhoneReading drive the avatar colours, the text lines, the
 * signal bars and the closeness badge. The isFresh flag switches between primary and muted colours
 * and decides whether a red last-seen line appears. The caller passes in the display name, the
 * optional custom name and system label, the current time, and the edit button's click action.
 */
// Body of the nearby phone card: the avatar, name and signal row, then the closeness details.
@Composable
private fun ColumnScope.NearbyPhoneCardContent(
    reading: FindMyPhoneReading,
    phone: NearbyPhone,
    nowMillis: Long,
    onClick: () -> Unit,
    name: String,
    customName: String?,
    systemLabel: String?,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The avatar uses primary container colours while the phone is fresh and surface
            // variant colours once it is stale, so stale phones look muted at a glance.
            Box(
                modifier = Modifier
                    .size(AppTokens.Avatar.md)
                    .clip(RoundedCornerShape(50))
                    .background(if (phone.isFresh) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                TronIcon(Icons.Default.Bluetooth, null, Modifier.size(AppTokens.Icon.md), if (phone.isFresh) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.width(AppTokens.Spacing.md))
            // weight(1f) gives this text column whatever width the avatar, spacers, bars and edit
            // button leave over, so those keep their size and long names get squeezed instead.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = name, color = MaterialTheme.colorScheme.onSurface, fontSize = AppTokens.Type.bodyLg, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(AppTokens.Spacing.xxs))
                Text(text = "Signal strength ${phone.signalStrength}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelMd)
                // At most one extra line shows. A custom name wins with "Named by you". With
                // neither a custom name nor a system label, the raw address is shown. With only a
                // system label, no extra line appears.
                when {
                    customName != null -> {
                        Spacer(Modifier.height(AppTokens.Spacing.xxs))
                        Text(text = "Named by you", color = MaterialTheme.colorScheme.primary, fontSize = AppTokens.Type.labelSm)
                    }
                    systemLabel == null -> {
                        Spacer(Modifier.height(AppTokens.Spacing.xxs))
                        Text(text = "Device code ${phone.address}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelSm)
                    }
                }
            }
            Spacer(Modifier.width(AppTokens.Spacing.sm))
            SignalBars(reading.bars, phone.isFresh)
            // The button has a fixed 48.dp touch target, and its spoken description depends on
            // whether a custom name already exists.
            IconButton(onClick = onClick, modifier = Modifier.size(48.dp)) {
                TronIcon(Icons.Default.Edit, if (customName == null) "Give this phone a name" else "Change the name of this phone", Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(AppTokens.Spacing.sm))
        ClosenessBadge(reading.band, phone.isFresh)
        Spacer(Modifier.height(AppTokens.Spacing.xs))
        Text(text = "How close ${reading.warmthPercent}%", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelMd)
        // The age is nowMillis minus lastHeardAtMillis; for example, 10000 minus 4000 passes 6000
        // ms to lastSeenWords.
        if (!phone.isFresh) {
            Spacer(Modifier.height(AppTokens.Spacing.xxs))
            Text(text = lastSeenWords(nowMillis - phone.lastHeardAtMillis), color = MaterialTheme.colorScheme.error, fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Draws three stateless pieces of a Bluetooth phone-finder screen: a pill badge for how close the
 * phone is, a four-bar strength meter, and a card asking for Bluetooth permission. Each takes
 * everything it shows as parameters, so the caller owns the signal state, permission flag and
 * button actions. With no signal, the badge and bars switch to muted theme colours instead of
 * hiding.
 */
/**
 * While a signal exists the pill shows closenessWords for the band; otherwise it shows a fixed
 * "Signal lost" label and ignores band.
 */
@Composable
private fun ClosenessBadge(band: ClosenessBand, hasSignal: Boolean) {
    val colors = MaterialTheme.colorScheme
    // Background and text colour are picked as a pair, so the text always uses its container's
    // matching on-colour.
    val (bg, fg) = if (hasSignal) {
        colors.primaryContainer to colors.onPrimaryContainer
    } else {
        // Greyed-out, neutral — never a danger colour for "no signal".
        colors.surfaceVariant to colors.onSurfaceVariant
    }
    Surface(shape = AppShape.pill, color = bg) {
        Text(
            text = if (hasSignal) closenessWords(band) else "Signal lost",
            color = fg,
            fontSize = AppTokens.Type.labelMd,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}

/**
 * Four ascending bars, the filled count tracking signal strength. Greyed
 * entirely when there is no signal.
 */
@Composable
private fun SignalBars(level: Int, active: Boolean) {
    val filledColor = MaterialTheme.colorScheme.primary
    // Bars under the level with no active signal keep 0.4 alpha, unlike the 0.2 of empty bars, so
    // the last known strength stays readable.
    val idleFilledColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
    val emptyColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f)
    Row(
        modifier = Modifier.height(24.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Heights rise by 5 dp per bar; the 24 dp Row with bottom alignment makes them grow upward
        // from one baseline.
        val heights = listOf(7, 12, 17, 22)
        heights.forEachIndexed { index, h ->
            Box(
                modifier = Modifier
                    .width(5.dp)
                    .height(h.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        when {
                            // The order matters because when takes the first match. For level 2,
                            // bars 0 and 1 are primary when active and faint when not, while bars
                            // 2 and 3 are empty. A level of 0 or less fills none, and 4 or more
                            // fills all.
                            index < level && active -> filledColor
                            index < level -> idleFilledColor
                            else -> emptyColor
                        }
                    )
            )
        }
    }
}

/**
 * The card never requests anything itself; it hands both actions to the caller and reflects the
 * granted flag in its text and Grant button.
 */
@Composable
private fun PermissionGate(granted: Boolean, onRequest: () -> Unit, onOpenSettings: () -> Unit) {
    GlassmorphicCard(
        modifier = Modifier
            .padding(horizontal = AppTokens.Spacing.screenH)
            .testTag("bluetooth_finder_permission"),
        shape = AppShape.innerPanel
    ) {
        Text(
            text = "Find My Phone needs Bluetooth permission",
            fontSize = AppTokens.Type.titleMd,
            color = MaterialTheme.colorScheme.onSurface
        )
        Text(
            text = if (granted) "Permission granted." else
                "Nearby Devices (Android 12+) is required to scan for the registered " +
                    "phone. The tool never pairs, never needs GPS, and never reads your " +
                    "call log or contacts.",
            fontSize = AppTokens.Type.labelLg,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Disabled once granted so the request cannot fire again, while Settings stays enabled
            // in both states.
            Button(
                onClick = onRequest,
                enabled = !granted,
                modifier = Modifier
                    .weight(1f)
                    .testTag("bluetooth_finder_grant")
            ) {
                Text(if (granted) "Granted" else "Grant")
            }
            OutlinedButton(
                onClick = onOpenSettings,
                modifier = Modifier.weight(1f)
            ) { Text("Settings") }
        }
    }
}

/*
 * Builds the pieces of a Bluetooth phone-finder screen: a centred message card with an optional
 * button, short phrases for how close a phone is and how long ago it was last seen, and shortcuts
 * into system settings. Signal strength is turned into a closeness band and then into words.
 * Opening Bluetooth settings falls back to this app's own settings page, and a failure there is
 * only logged.
 */
// Content of the message card: icon, title, body and an optional action button.
@Composable
private fun messageCardContent(
    vector: ImageVector,
    title: String,
    body: String,
    buttonLabel: String?,
    onButtonClick: (() -> Unit)?
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TronIcon(
            vector,
            null,
            modifier = Modifier.size(AppTokens.Icon.xxl),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.titleMd,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
        Text(
            body,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.bodyMd,
            textAlign = TextAlign.Center
        )
        // The button and the spacer above it appear only when both the label and the click handler
        // are given; if either is null, the card ends at the body text.
        if (buttonLabel != null && onButtonClick != null) {
            Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
            Button(onClick = onButtonClick, modifier = Modifier.height(AppTokens.Button.height)) {
                Text(buttonLabel, fontSize = AppTokens.Type.labelLg)
            }
        }
    }
}

/**
 * There is no else branch, so every ClosenessBand value must be listed here.
 */
private fun closenessWords(band: ClosenessBand): String = when (band) {
    ClosenessBand.VERY_CLOSE -> "Right here"
    ClosenessBand.CLOSER -> "A few steps away"
    ClosenessBand.WARM -> "Nearby"
    ClosenessBand.FAR -> "Far away"
}

/**
 * The raw signal strength is first mapped to a band through FindMyPhoneSignal.reading, so the
 * thresholds live there rather than in this screen.
 */
private fun closenessWords(phone: NearbyPhone): String =
    closenessWords(FindMyPhoneSignal.reading(phone.signalStrength).band)

/**
 * "Last seen X ago", in whole seconds, minutes or hours, whichever is the
 * largest unit that fits.
 */
private fun lastSeenWords(ageMillis: Long): String {
    // Integer division truncates, and a negative age is clamped to zero. For example, 4_999 ms
    // becomes 4 s, which gives "Signal lost just now".
    val seconds = (ageMillis / 1_000L).coerceAtLeast(0L)
    if (seconds < 5L) return "Signal lost just now"
    if (seconds < 60L) return "Last seen $seconds seconds ago"
    // For example, 3_725_000 ms is 3725 s, which is 62 minutes, so the result is "Last seen 1 hour
    // ago". Hours never roll over into days.
    val minutes = seconds / 60L
    if (minutes < 60L) return "Last seen $minutes ${if (minutes == 1L) "minute" else "minutes"} ago"
    val hours = minutes / 60L
    return "Last seen $hours ${if (hours == 1L) "hour" else "hours"} ago"
}

private fun openBluetoothSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
    val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
        // If the Bluetooth settings screen cannot be started, this app's details page is opened
        // instead.
        openAppSettings(context)
    }
}

private fun openAppSettings(context: Context) {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}")
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
        // When this last fallback is refused, nothing is shown to the user; the failure is only
        // logged.
        SafeLog.w("BluetoothPhoneFinder", "Opening the phone settings was refused")
    }
}

/*
 * Two private composables for a Bluetooth phone finder screen: a dialog for naming a found phone
 * and a radar panel that shows how close the nearest phone is. The dialog keeps its own draft of
 * the name and only reports it back through the caller's callbacks. The panel runs two endless
 * animations, builds its two text lines from the strongest phone, and hands all of it to
 * radarContentScope inside a tagged glass card.
 */
/**
 * Holds no state beyond the draft text; the caller decides what renaming, clearing or dismissing
 * does.
 */
@Composable
private fun RenamePhoneDialog(
    currentLabel: String,
    deviceCode: String,
    onRename: (String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft is seeded once from currentLabel, because remember has no key; if currentLabel
    // changes while the dialog is open, the field keeps the typed text.
    var name by remember { mutableStateOf(currentLabel) }

    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        title = { nameThisPhoneText() },
        text = {
            Column {
                Text(
                    "Give the phone a name you will recognise, so you can look for it by that name.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelMd,
                )
                Spacer(Modifier.height(AppTokens.Spacing.sm))
                OutlinedTextField(
                    value = name,
                    onValueChange = { newValue -> name = newValue },
                    placeholder = { nameOfPhoneText() },
                    singleLine = true,
                    shape = AppShape.pill,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(AppTokens.Spacing.xs))
                Text(
                    "Device code $deviceCode",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = AppTokens.Type.labelSm,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onRename(name) }) {
                // The confirm button sends the draft exactly as typed, with no trimming, so a
                // blank or space-padded name reaches onRename unchanged.
                saveButtonText()
            }
        },
        dismissButton = {
            Row {
                // Clear is shown only when a label already exists; an empty or whitespace-only
                // label hides it, leaving Cancel alone.
                if (currentLabel.isNotBlank()) {
                    TextButton(onClick = onClear) { takeBackText() }
                }
                TextButton(onClick = onDismiss) { cancelButtonText() }
            }
        },
    )
}

/**
 * closeness appears in the text only when strongest is non-null; otherwise the panel shows a
 * waiting state.
 */
/**
 * The radar inside the radar card: rings, the sweeping beam and, with a phone in reach, a pulsing
 * blip whose distance from the centre shrinks as [closeness] grows; then the two text lines.
 */
@Composable
private fun ColumnScope.radarContentScope(
    centreWords: String,
    secondaryLine: String,
    strongest: NearbyPhone?,
    muted: Color,
    primary: Color,
    sweepAngle: Float,
    closeness: Int,
    pulse: Float,
) {
    val accent = if (strongest == null) muted else primary
    Column(modifier = Modifier.fillMaxWidth().padding(AppTokens.Spacing.md), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(160.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                val center = Offset(size.width / 2f, size.height / 2f)
                val radius = min(size.width, size.height) / 2f - 6.dp.toPx()
                listOf(1f, 0.66f, 0.33f).forEach { ring ->
                    drawCircle(accent.copy(alpha = 0.20f), radius = radius * ring, center = center, style = Stroke(1.5.dp.toPx()))
                }
                drawArc(
                    color = accent.copy(alpha = 0.16f),
                    startAngle = sweepAngle,
                    sweepAngle = 50f,
                    useCenter = true,
                    topLeft = Offset(center.x - radius, center.y - radius),
                    size = Size(radius * 2f, radius * 2f),
                )
                val sweepRadians = Math.toRadians((sweepAngle - 90f).toDouble())
                drawLine(
                    color = accent,
                    start = center,
                    end = Offset(center.x + cos(sweepRadians).toFloat() * radius, center.y + sin(sweepRadians).toFloat() * radius),
                    strokeWidth = 2.dp.toPx(),
                )
                if (strongest != null) {
                    val blipRadius = radius * (1f - (closeness / 100f).coerceIn(0f, 1f))
                    val blipRadians = Math.toRadians((sweepAngle * 0.35f - 90f).toDouble())
                    val blip = Offset(center.x + cos(blipRadians).toFloat() * blipRadius, center.y + sin(blipRadians).toFloat() * blipRadius)
                    drawCircle(accent.copy(alpha = 0.25f + 0.25f * pulse), radius = 9.dp.toPx() + 5.dp.toPx() * pulse, center = blip)
                    drawCircle(accent, radius = 5.dp.toPx(), center = blip)
                }
            }
        }
        Spacer(Modifier.height(AppTokens.Spacing.sm))
        Text(text = centreWords, color = accent, fontSize = AppTokens.Type.titleLg, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Text(text = secondaryLine, color = MaterialTheme.colorScheme.onSurface, fontSize = AppTokens.Type.bodyMd, textAlign = TextAlign.Center)
    }
}

@Composable
private fun RadarPanel(closeness: Int, strongest: NearbyPhone?) {
    val primary = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Continuous sweep + pulse.
    val sweepTransition = rememberInfiniteTransition(label = "nearby_sweep")
    // One full turn takes 2600 ms at constant speed, then the angle jumps from 360 back to 0.
    val sweepAngle by sweepTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(2600, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "sweep_angle",
    )
    val pulseTransition = rememberInfiniteTransition(label = "nearby_pulse")
    // Rises from 0 to 1 over 1500 ms and then falls back, so one full pulse takes 3 seconds.
    val pulse by pulseTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1500, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "pulse",
    )

    // With no phone in reach the centre shows "Listening"; otherwise closenessWords describes the
    // strongest phone.
    val centreWords = strongest?.let { closenessWords(it) } ?: "Listening"
    // For example, closeness 73 gives "How close 73%"; with no phone the number is ignored.
    val secondaryLine = if (strongest != null) "How close $closeness%" else "No phone in reach yet"

    // The test tag lets UI tests find the panel; the animated values are passed on to
    // radarContentScope along with the text.
    GlassmorphicCard(
        modifier = Modifier.testTag("bluetooth_finder_radar"),
        shape = AppShape.innerPanel,
    ) { radarContentScope(centreWords, secondaryLine, strongest, muted, primary, sweepAngle, closeness, pulse) }
}

/*
 * Two private composables draw the states of a nearby-phone Bluetooth search: a permission prompt
 * that sits inside a caller's column, and a standalone card for status or error messages. Both
 * stack an icon, a bold centered title and muted body text with token-based spacing. Neither holds
 * state: every click is a lambda passed in, so the caller decides what retrying or opening
 * settings does. The card's detail line and retry button appear only when their arguments are
 * non-null.
 */
/**
 * The retry flag switches both the title and the primary label: false gives "Looking around with
 * Bluetooth" and "Allow", true gives "Allow the nearby phone search" and "Try again". The
 * ColumnScope receiver means it can only be called inside a column, though it opens its own
 * full-width column for layout.
 */
@Composable
private fun ColumnScope.PermissionGateContent(
    retry: Boolean,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // contentDescription is null, so screen readers skip the icon and rely on the title text
        // below.
        TronIcon(
            vector = Icons.Default.BluetoothSearching,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.xxl),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
        Text(
            text = if (retry) "Allow the nearby phone search" else "Looking around with Bluetooth",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.titleMd,
            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
        Text(
            text = "WhoCaller needs your permission to hear the short-range signal of phones nearby. The search stays on your phone and nothing is sent anywhere.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.bodyMd,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
        // FlowRow moves the second button onto a new line when the width cannot fit both, keeping
        // sm spacing in both directions.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm)
        ) {
            // Both buttons take the same token height, so they line up whether they share a row or
            // wrap.
            Button(
                onClick = onPrimaryClick,
                modifier = Modifier.height(AppTokens.Button.height)
            ) {
                TronIcon(
                    vector = Icons.Default.Bluetooth,
                    contentDescription = null,
                    modifier = Modifier.size(AppTokens.Icon.sm)
                )
                Spacer(modifier = Modifier.width(AppTokens.Button.iconGap))
                Text(
                    text = if (retry) "Try again" else "Allow",
                    fontSize = AppTokens.Type.labelLg
                )
            }
            // The secondary button is labelled "Open settings" whatever retry is, unlike the
            // primary one.
            OutlinedButton(
                onClick = onSecondaryClick,
                modifier = Modifier.height(AppTokens.Button.height)
            ) {
                Text(text = "Open settings", fontSize = AppTokens.Type.labelLg)
            }
        }
    }
}

/**
 * The testTag parameter has no default, so every call must give the card a tag. detail and onClick
 * default to null, which hides the optional red detail line and the retry button.
 */
/** A status card whose optional button reads [actionLabel] and calls [onAction]. */
@Composable
private fun MessageCard(
    vector: ImageVector,
    title: String,
    message: String,
    tag: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    GlassmorphicCard(
        modifier = Modifier
            .padding(horizontal = AppTokens.Spacing.screenH)
            .testTag(tag),
        shape = AppShape.innerPanel,
        content = messageCardContent(vector, title, message, actionLabel, onAction),
    )
}

@Composable
private fun MessageCard(
    vector: ImageVector,
    title: String,
    message: String,
    detail: String? = null,
    onClick: (() -> Unit)? = null,
    testTag: String
) {
    // Padding comes before testTag in the chain, so the tagged node covers the card inside the
    // horizontal screen margin.
    GlassmorphicCard(
        modifier = Modifier
            .padding(horizontal = AppTokens.Spacing.screenH)
            .testTag(testTag),
        shape = AppShape.innerPanel
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth()
        ) {
            TronIcon(
                vector = vector,
                contentDescription = null,
                modifier = Modifier.size(AppTokens.Icon.xxl),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTokens.Type.titleMd,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTokens.Type.bodyMd,
                textAlign = TextAlign.Center
            )
            // The spacer sits inside the check, so a null detail leaves no gap. An empty string
            // still adds the spacer and an empty text.
            if (detail != null) {
                Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
                Text(
                    text = detail,
                    color = Color(0xFFFFB4AB),
                    fontSize = AppTokens.Type.labelLg,
                    textAlign = TextAlign.Center
                )
            }
            // The button uses its own tag, not the card's testTag, so tests find it by that same
            // name in any card.
            if (onClick != null) {
                Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier
                        .height(AppTokens.Button.height)
                        .testTag("bluetooth-retry-button")
                ) {
                    // The label is always "Try again", whatever title or message the card shows.
                    Text(text = "Try again", fontSize = AppTokens.Type.labelLg)
                }
            }
        }
    }
}
