/*
 * Builds the Bluetooth phone-finder screen: a top bar, plus a content area that shows exactly one
 * panel. It picks the panel by checking, in order, permission, adapter presence, radio state and
 * scan availability, and falls through to the live search. All screen state lives in Compose state
 * holders created by the caller and passed down, with small get and set helpers reading and
 * writing them. observeBluetoothState refreshes the permission, adapter and radio flags on every
 * resume. When the live search reports a phone, its address and name are written back into the
 * caller's holders.
 */
package com.example.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.ui.theme.AppTokens
import com.example.util.BluetoothScanAvailability
import com.example.util.BluetoothSignalScanner
import com.example.util.NearbyPhone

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
private fun getFoundAddress(state: MutableState<String>): String = state.value

private fun getFoundName(state: MutableState<String>): String = state.value

/**
 * Top bar with a back button.
 */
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
    foundAddress: MutableState<String>,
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
                    isPermissionRationaleShown(permissionRationaleShown),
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

            // Passes true so the gate is shown in its rationale-shown form even when the stored
            // rationale flag is false.
            getScanAvailability(scanAvailability) == BluetoothScanAvailability.NOT_ALLOWED -> {
                // The scan was not allowed, so ask for the permission again.
                PermissionGate(
                    true,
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
                onFound = { address, name ->
                    setFoundAddress(foundAddress, address)
                    setFoundName(foundName, name)
                },
            )
        }
    }
}
