/*
 * Makes a contact a business contact with the given CRM status, saves it to the cloud CRM, then
 * refreshes the local profile snapshot.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.CloudBusinessCrmManager
import com.example.util.LocalProfileBackupManager

fun updateBusinessContactStatus(
    contactMap: Map<String, BusinessContactEntity>,
    norm: String,
    phone: String,
    name: String,
    newStatus: String,
    context: Context,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    val existing = contactMap[norm]
    // A known contact keeps its other fields, and a new one is built from phone and name; copy
    // then sets the business flag and status either way.
    val updatedContact = (existing ?: BusinessContactEntity(
        phone = phone,
        name = name,
        isBusinessContact = true,
        leadStatus = newStatus
    )).copy(
        isBusinessContact = true,
        leadStatus = newStatus
    )
    CloudBusinessCrmManager.saveContact(context, updatedContact)
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
}
