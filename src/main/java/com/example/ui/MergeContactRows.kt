/*
 * Forwards all four inputs unchanged to mergeBookRows, so the merged rows come entirely from that
 * function.
 */
package com.example.ui

import com.example.data.model.CallerEntity

private fun mergeContactRows(
    contacts: List<CallerEntity>,
    phoneLabels: Map<String, String>,
    scamIds: Set<String>,
    recentCallers: Map<String, CallerEntity>
): List<CallerEntity> = mergeBookRows(contacts, phoneLabels, scamIds, recentCallers)
