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

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.util.BluetoothDeviceNames
import com.example.util.BluetoothSignalScanner
import com.example.util.FeatureUsageTracker
import com.example.util.NearbyPhoneTracker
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
        onDispose {
            FeatureUsageTracker.stopMeteringIfEntered(
                context,
                "BLUETOOTH_PHONE_FINDER",
                "Screen Exit",
            )
        }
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
        topBar = { BluetoothPhoneFinderTopBar(onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        BluetoothPhoneFinderBody(
            launcher = permissionLauncher,
            context = context,
            devices = devices,
            now = liveNow,
            displayNames = displayNames,
            permissionGranted = permissionGranted,
            permissionRequested = permissionRequested,
            radioAvailable = radioAvailable,
            radioOn = radioOn,
            availability = availability,
            rescanCount = rescanCount,
            renamingDevice = renamingDevice,
            renameDraft = renameDraft,
            padding = padding,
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
