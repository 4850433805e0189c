/*
 * Adapts a per-item key function to an index-based one via items[index]; an out-of-range index
 * throws.
 */
package com.example.ui.screens

import com.example.data.model.StaffDeviceEntity

/** Maps a list index to the key of the item at that index. */
private class StaffFleetKeyLookup(
    private val key: (StaffDeviceEntity) -> Any,
    private val items: List<StaffDeviceEntity>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
