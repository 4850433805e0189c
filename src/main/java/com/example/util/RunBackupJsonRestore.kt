/*
 * Restores a parsed backup into preferences and the database according to the restore scope, then
 * returns per-category counts. The profile branch runs first because it can replace the account
 * phone that the contact branch passes to the favorite, blocked-caller and contact restores.
 * Reviews read from the backup are shared by several contact restores. Tags and preferences are
 * restored for every scope, and ratings are recomputed from reviews at the end.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import org.json.JSONObject

/** Writes profile, device rows, call history, CRM/network, and tags from parsed JSON. */
internal suspend fun runBackupJsonRestore(
    scope: LocalProfileBackupManager.RestoreScope,
    json: JSONObject,
    context: Context,
    userPrefs: UserPreferencesRepository,
    handsetSettings: LocalProfileBackupManager.HandsetSettings,
    db: WhoCallerDatabase,
): RestoreSummary {
    // ALL sets both flags, so the profile and contact branches both run.
    val restoreContacts = scope == LocalProfileBackupManager.RestoreScope.ALL || scope == LocalProfileBackupManager.RestoreScope.CONTACTS
    val restoreProfile = scope == LocalProfileBackupManager.RestoreScope.ALL || scope == LocalProfileBackupManager.RestoreScope.PROFILE

    var profileName = ""
    var tagCount = 0
    var familyCount = 0
    // Each counter stays zero when its branch is skipped, so the summary shows zero for parts that
    // were not restored.
    var callLogCount = 0

    // Resolved before the profile branch so a CONTACTS-only restore still has an account phone for
    // the contact branch.
    var accountPhone = LocalProfileBackupManager.resolveAccountPhoneForRestore(json)

    if (restoreProfile) {
        val profileResult = LocalProfileBackupManager.restoreProfileFields(context, userPrefs, json, handsetSettings)
        // The restored profile's phone replaces the one resolved from the backup.
        accountPhone = profileResult.first
        profileName = profileResult.second
        tagCount = LocalProfileBackupManager.restoreCustomTagsAndRules(userPrefs, json)
        LocalProfileBackupManager.restoreFavoriteCategories(userPrefs, json)
        LocalProfileBackupManager.restoreStaffDevices(db, json)
        LocalProfileBackupManager.restoreStaffCallLogs(db, json)
        familyCount = LocalProfileBackupManager.restoreFamilyShield(db, json)
        callLogCount = LocalProfileBackupManager.restoreCallLogs(db, json)
    }

    var favCount = 0
    var blockedCount = 0
    var contactCount = 0
    var crmCount = 0
    var enquiryCount = 0
    var networkingCount = 0

    if (restoreContacts) {
        // Reviews are read once and reused by the comment, tagged-caller, favorite and contact
        // restores.
        val restoredComments = LocalProfileBackupManager.backupReviewsByPerson(json)
        LocalProfileBackupManager.restorePhoneComments(db, restoredComments)

        LocalProfileBackupManager.restoreTaggedCallers(db, json, restoredComments)

        favCount =
            LocalProfileBackupManager.restoreFavorites(db, json, accountPhone, restoredComments)
        blockedCount = LocalProfileBackupManager.restoreBlockedCallers(db, json, accountPhone)
        contactCount = LocalProfileBackupManager.restoreContacts(context, db, json, accountPhone, restoredComments)
        crmCount = LocalProfileBackupManager.restoreBusinessCrmContacts(context, db, json)
        enquiryCount = LocalProfileBackupManager.restoreBusinessEnquiries(db, json)
        networkingCount = LocalProfileBackupManager.restoreNetworkingContacts(db, json)
    }

    // Runs for every scope, and restoreProfile tells it whether profile data is being restored in
    // this pass.
    LocalProfileBackupManager.restoreContactTagsAndPreferences(
        context,
        db,
        userPrefs,
        json,
        restoreProfile,
    )

    // A failure here is logged and dropped, so the rating recompute cannot fail a restore whose
    // writes have already finished.
    try {
        db.callerDao().recomputeRatingsFromReviews()
    } catch (e: Exception) {
        SafeLog.w("LocalProfileBackup", "The score repair after the restore did not run")
    }

    return RestoreSummary(
        profileName = profileName.ifBlank { "User Profile" },
        favoritesRestored = favCount,
        customTagsRestored = tagCount,
        blockedRestored = blockedCount,
        businessContactsRestored = crmCount,
        contactsRestored = contactCount,
        callLogsRestored = callLogCount,
        staffDevicesRestored = if (restoreProfile) json.optJSONArray("staffDevices")?.length() ?: 0 else 0,
        familyWardsRestored = familyCount,
        businessEnquiriesRestored = enquiryCount,
        networkingContactsRestored = networkingCount,
    )
}
