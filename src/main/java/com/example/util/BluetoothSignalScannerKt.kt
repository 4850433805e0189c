/*
 * Finds a device's hardware address, first from the platform's device object and then by parsing
 * the raw advertisement bytes, and formats it as colon-separated uppercase hex. safeDeviceAddress
 * wraps the two readers so that neither an exception nor a blank result escapes, and
 * announcedDeviceAddress is the byte-level reader it falls back to.
 */
@file:JvmName("BluetoothSignalScannerKt")

package com.example.util

import android.bluetooth.le.ScanRecord

/**
 * The kind of section inside an announcement that carries the phone's
 * own hardware address. An announcement is a chain of sections, each
 * one a count of its own length, a kind of section, and then the bytes
 * of that section.
 */
private const val DEVICE_ADDRESS_FIELD = 0x1B

/**
 * A hardware address is six bytes long, written as six hex pairs
 * separated by colons.
 */
private const val DEVICE_ADDRESS_LENGTH = 6

/**
 * Indexed by a nibble from 0 to 15 to give one uppercase hex digit.
 */
private const val HEX_DIGITS = "0123456789ABCDEF"

/**
 * A nearby phone's own address.
 *
 * Reading the address directly may throw or come back empty, so the
 * phone's own announcement is tried as a second way in. Whatever either
 * reader throws is swallowed; null comes back where neither yields a
 * non-blank address.
 */
fun safeDeviceAddress(
    readDeviceAddress: () -> String?,
    readAnnouncedAddress: () -> String?,
): String? {
    val received = try {
        readDeviceAddress()
    } catch (error: Exception) {
        null
    }
    // Example: if the first reader throws and the second returns "  ", takeIf drops the blank and
    // null comes back; if the first result is non-blank, the second reader is never called.
    if (!received.isNullOrBlank()) return received
    return try {
        readAnnouncedAddress()
    } catch (error: Exception) {
        null
    }?.takeIf { it.isNotBlank() }
}

/**
 * Hunts one phone's announcement for its own address.
 *
 * Walks the raw announcement bytes section by section: length, then
 * what follows, and on to the next. Whatever is not there, or does
 * not fit where it should, comes back null.
 */
internal fun announcedDeviceAddress(record: ScanRecord?): String? {
    val bytes = record?.bytes ?: return null
    var at = 0
    while (at < bytes.size) {
        // Kotlin bytes are signed, so masking with 0xFF turns 0x80..0xFF into 128..255 instead of
        // negative numbers.
        val length = bytes[at].toInt() and 0xFF
        // A zero, or a length that would run off the end, means the
        // chain is broken.
        if (length <= 0 || at + length >= bytes.size) return null
        // Matches only a DEVICE_ADDRESS_FIELD section whose data is six address bytes plus one
        // address-type byte, meaning length 8 once the kind byte is counted; other sizes of that
        // kind are skipped. Example: 08 1B 11 22 33 44 55 66 00 yields 66:55:44:33:22:11.
        if (bytes[at + 1].toInt() and 0xFF == DEVICE_ADDRESS_FIELD &&
            length - 2 == DEVICE_ADDRESS_LENGTH
        ) {
            // The address is stored back to front, so a reversed copy
            // reads the way people write it: most-significant first.
            val value = ByteArray(DEVICE_ADDRESS_LENGTH) { i ->
                bytes[at + 2 + DEVICE_ADDRESS_LENGTH - 1 - i]
            }
            // Example: byte 0xA5 gives high 10 and low 5, so the pair reads "A5".
            return value.joinToString(":") { byte ->
                val high = (byte.toInt() and 0xFF) shr 4
                val low = byte.toInt() and 0xF
                "${HEX_DIGITS[high]}${HEX_DIGITS[low]}"
            }
        }
        // Steps past the length byte plus length bytes of kind and data, landing on the next
        // section's length byte.
        at += 1 + length
    }
    // Reached when the chain ends exactly at the end of the array without a matching section.
    return null
}
