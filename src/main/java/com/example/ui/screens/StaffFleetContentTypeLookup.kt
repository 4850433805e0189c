/*
 * Adapts a per-item content-type function to an index-based one via items[index]; the result may
 * be null, as with StaffFleetNullContentType.
 */
package com.example.ui.screens

import com.example.data.model.StaffDeviceEntity

/** Maps a list index to the content type of the item at that index. */
private class StaffFleetContentTypeLookup(
    private val contentType: (StaffDeviceEntity) -> Any?,
    private val items: List<StaffDeviceEntity>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
