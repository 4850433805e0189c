/*
 * Content-type function returning null for every fleet device, so all items share one type.
 */
package com.example.ui.screens

import com.example.data.model.StaffDeviceEntity

/** Default content type for the fleet list: every item shares one type. */
private object StaffFleetNullContentType : (StaffDeviceEntity) -> Void? {
    override fun invoke(p1: StaffDeviceEntity): Void? = null
}
