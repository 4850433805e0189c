/*
 * Turns a per-record content-type function into a lookup by position in a fixed list of family
 * alarm records.
 */
package com.example.ui.screens

import com.example.data.api.ParentalSyncService

internal class FamilyMemberAlarmsContentType(
    private val contentType: (ParentalSyncService.FamilyAlarmRecord) -> Any?,
    private val items: List<ParentalSyncService.FamilyAlarmRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
