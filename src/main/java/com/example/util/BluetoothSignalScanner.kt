/*
 * Runs one unfiltered Bluetooth LE scan at a time and turns every advertisement it hears into a
 * NearbyPhoneSignal handed to onDeviceHeard. start stops any earlier scan, then checks the
 * permission, the adapter and the scanner in that order. It registers a fresh ScanCallback and
 * keeps the scanner and callback together so stop can unregister exactly that pair. Each result
 * goes through report, which takes the address from safeDeviceAddress, with announcedDeviceAddress
 * as the fallback, and the name from deviceName. availability mirrors the latest outcome of start
 * and of later scan failures, and the companion offers permission and radio checks that need no
 * instance.
 */
package com.example.util

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hears nearby phones by their Bluetooth signals and reports every
 * phone that shows up through [onDeviceHeard].
 *
 * For each signal it reports where it came from (its address), what it
 * calls itself (if anything) and how strongly it was heard. It never
 * connects to any of the phones it hears; this class only starts the
 * listening and stops it again.
 *
 * Scanning needs the [requiredPermission] granted and the radio switched
 * on. [availability] holds the outcome of the last [start] or scan
 * failure.
 */
class BluetoothSignalScanner(
    private val appContext: Context,
    private val onDeviceHeard: (NearbyPhoneSignal) -> Unit,
) {

    /**
     * Starts at IDLE and is written only by start and onScanFailed; stop leaves it at its last
     * value, so it can still read READY after stopping.
     */
    private val availabilityFlow =
        MutableStateFlow(BluetoothScanAvailability.IDLE)
    val availability: StateFlow<BluetoothScanAvailability> =
        availabilityFlow.asStateFlow()

    /**
     * Set together with activeCallback only after startScan returns without throwing, and cleared
     * together by stop; both being non-null means a scan is registered.
     */
    private var activeScanner: BluetoothLeScanner? = null
    private var activeCallback: ScanCallback? = null

    /**
     * Read-only view of the running scanner: null before the first successful start and again
     * after stop.
     */
    val leScanner: BluetoothLeScanner?
        get() = activeScanner

    val scanCallback: ScanCallback?
        get() = activeCallback


    /**
     * Scans until [stop] is called.
     *
     * Returns what actually happened so the host can react:
     * [BluetoothScanAvailability.READY] — search running;
     * [BluetoothScanAvailability.NOT_ALLOWED] — the permission is
     * missing or was refused;
     * [BluetoothScanAvailability.RADIO_UNAVAILABLE] — radio gear lacking
     * or switched off;
     * [BluetoothScanAvailability.REFUSED] — the phone received our
     * request but refused it.
     */
    fun start(): BluetoothScanAvailability {
        // Starting the search closes any earlier one first, so there is
        // only ever one set of ears listening.
        stop()
        // The permission is checked before the adapter is touched, so a missing permission reports
        // NOT_ALLOWED even when the radio is also off.
        if (!hasPermission(appContext)) {
            availabilityFlow.value = BluetoothScanAvailability.NOT_ALLOWED
            return BluetoothScanAvailability.NOT_ALLOWED
        }
        val radio = adapter(appContext)
        if (radio == null || !radio.isEnabled) {
            availabilityFlow.value = BluetoothScanAvailability.RADIO_UNAVAILABLE
            return BluetoothScanAvailability.RADIO_UNAVAILABLE
        }
        // A throw and a null result are handled the same way, and both end in RADIO_UNAVAILABLE.
        val scanner = runCatching { radio.bluetoothLeScanner }.getOrNull()
        if (scanner == null) {
            availabilityFlow.value = BluetoothScanAvailability.RADIO_UNAVAILABLE
            return BluetoothScanAvailability.RADIO_UNAVAILABLE
        }

        // A new callback is made on every start, and stopScan is given this same instance later,
        // which is why it is kept in activeCallback.
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                report(result)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach(::report)
            }

            override fun onScanFailed(errorCode: Int) {
                // Failures arrive after start has already returned, so they change only
                // availability and never the returned value; ALREADY_STARTED counts as READY
                // because a scan is then running, a registration failure as NOT_ALLOWED, and every
                // other code as REFUSED.
                availabilityFlow.value = when (errorCode) {
                    ScanCallback.SCAN_FAILED_ALREADY_STARTED ->
                        BluetoothScanAvailability.READY

                    ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ->
                        BluetoothScanAvailability.NOT_ALLOWED

                    else -> BluetoothScanAvailability.REFUSED
                }
            }
        }

        // The scanner and callback are stored only once startScan returns, so a throw leaves both
        // null and a later stop has nothing to unregister.
        return try {
            // A bare scan with no filters: every signal heard is reported.
            scanner.startScan(
                null,
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build(),
                callback,
            )
            activeScanner = scanner
            activeCallback = callback
            availabilityFlow.value = BluetoothScanAvailability.READY
            BluetoothScanAvailability.READY
        } catch (error: SecurityException) {
            // Checked above, but the permission can still be refused here.
            availabilityFlow.value = BluetoothScanAvailability.NOT_ALLOWED
            BluetoothScanAvailability.NOT_ALLOWED
        } catch (error: Exception) {
            // Any other exception from startScan becomes REFUSED, with both fields still null.
            availabilityFlow.value = BluetoothScanAvailability.REFUSED
            BluetoothScanAvailability.REFUSED
        }
    }

    /**
     * Unregisters the scan kept by start, if there is one, and clears both fields even when
     * stopScan throws, so a failed stop never carries over into the next start; with nothing
     * running it only clears fields that are already null.
     */
    fun stop() {
        val scanner = activeScanner
        val callback = activeCallback
        if (scanner != null && callback != null) {
            try {
                // This must be the same callback instance that was passed to startScan.
                scanner.stopScan(callback)
            } catch (error: SecurityException) {
                SafeLog.w(LOG_TAG, "Stopping the nearby-phone search was refused")
            } catch (error: Exception) {
                SafeLog.w(LOG_TAG, "Stopping the nearby-phone search failed")
            }
        }
        activeScanner = null
        activeCallback = null
    }


    /**
     * Turns one result into a NearbyPhoneSignal stamped with the wall-clock time of reporting, not
     * a time taken from the result; anything thrown here, including by onDeviceHeard itself, is
     * caught and logged so the remaining results still get through.
     */
    private fun report(result: ScanResult) {
        try {
            val address = deviceAddress(result)
            if (address.isNullOrBlank()) {
                // Keep listening for the rest. One phone we couldn't read
                // is not a reason to go deaf to the others — but the gap
                // gets told, not hidden.
                SafeLog.w(
                    LOG_TAG,
                    "A nearby phone could not be read, so it was left out of the list",
                )
                return
            }
            // The name may be null, and rssi is passed on as the platform reports it, in dBm.
            onDeviceHeard(
                NearbyPhoneSignal(
                    address,
                    deviceName(result),
                    result.rssi,
                    System.currentTimeMillis(),
                ),
            )
        } catch (error: Exception) {
            // A packet with unreadable details is not worth breaking the
            // listening over — but it is logged instead of dropped
            // without a word.
            SafeLog.w(
                LOG_TAG,
                "A nearby phone could not be read, so it was left out of the list",
                error,
            )
        }
    }


    /**
     * Each phone's hardware address, read from [ScanResult.getDevice]
     * where that works and taken from the phone's own announcement
     * where it does not.
     */
    private fun deviceAddress(result: ScanResult): String? = safeDeviceAddress(
        readDeviceAddress = { result.device?.address },
        readAnnouncedAddress = { announcedDeviceAddress(result.scanRecord) },
    )

    /**
     * The name the phone calls itself — the device's name, or, failing
     * that, the name in its announcement.
     *
     * Neither place is guaranteed, so a missing or unreadable name is
     * simply null, without a log entry.
     */
    private fun deviceName(result: ScanResult): String? {
        // The device's own name comes first, and a blank name counts as missing; an exception here
        // only falls through to the announcement.
        val device = try {
            result.device?.name?.takeIf { it.isNotBlank() }
        } catch (error: Exception) {
            null
        }
        if (!device.isNullOrBlank()) return device
        return try {
            result.scanRecord?.deviceName?.takeIf { it.isNotBlank() }
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Helpers that work without an instance, so a host can check permission or radio state before
     * building a scanner.
     */
    companion object {

        private const val LOG_TAG = "BluetoothSignalScanner"

        /**
         * The permission the scan check cares about: BLUETOOTH_SCAN on
         * Android 12+, ACCESS_FINE_LOCATION on older phones.
         */
        fun requiredPermission(): String =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                Manifest.permission.BLUETOOTH_SCAN
            } else {
                Manifest.permission.ACCESS_FINE_LOCATION
            }

        /**
         * The full set of permissions to request: BLUETOOTH_SCAN and
         * BLUETOOTH_CONNECT on Android 12+, ACCESS_FINE_LOCATION on
         * older phones.
         */
        fun requiredPermissions(): Array<String> =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // hasPermission checks only BLUETOOTH_SCAN, while BLUETOOTH_CONNECT is requested
                // alongside it.
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                )
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }

        /** Whether the [requiredPermission] has been granted. */
        fun hasPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(
                context,
                requiredPermission(),
            ) == PackageManager.PERMISSION_GRANTED

        /**
         * Returns null when the service is absent, is not a BluetoothManager, or the lookup
         * throws, so callers need only a null check.
         */
        fun adapter(context: Context): BluetoothAdapter? =
            try {
                (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            } catch (error: Exception) {
                null
            }

        /**
         * The phone has a Bluetooth radio and it is switched on; a
         * switch position that cannot be read counts as off.
         */
        fun isRadioAvailable(context: Context): Boolean {
            // Without an adapter there is no radio, so the answer is false and isEnabled is never
            // read.
            val radio = adapter(context) ?: return false
            return try {
                radio.isEnabled
            } catch (error: Exception) {
                false
            }
        }
    }
}
