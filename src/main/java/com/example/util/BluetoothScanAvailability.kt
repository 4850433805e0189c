/*
 * Names the states a Bluetooth scan can report.
 */
package com.example.util

/** BluetoothScanAvailability — the state of a Bluetooth scan. */
enum class BluetoothScanAvailability {
    IDLE,
    READY,
    RADIO_UNAVAILABLE,
    NOT_ALLOWED,
    REFUSED
}
