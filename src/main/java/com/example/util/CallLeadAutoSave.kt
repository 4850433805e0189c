/*
 * Auto-save of work leads from calls: when a call from a number that is neither in the phone book
 * nor in the business CRM ends, and the work-lead auto-save setting is on (on from a new install;
 * switched through AutoSaveToggle, on behind the paid check), the number is filed in the CRM as a new
 * lead through CloudBusinessCrmManager. The in-call service and the phone-state receiver call it
 * when they write the ended call down.
 */
package com.example.util

import android.content.Context
import com.example.data.model.BusinessContactEntity
import com.example.data.repository.UserPreferencesRepository

object CallLeadAutoSave {
    /** Files [phone] (the caller of an incoming call that just ended) as a NEW lead named [name]. */
    suspend fun fileUnknownCaller(context: Context, phone: String, name: String) {
        try {
            if (!UserPreferencesRepository(context).isAutoSaveBusinessLogsEnabledSync()) return
            if (CloudBusinessCrmManager.getContactByPhone(phone) != null) return
            if (ContactLookupHelper.isContactInPhonebookAsync(context, phone)) return
            CloudBusinessCrmManager.saveContact(
                context,
                BusinessContactEntity(
                    phone = phone,
                    name = CallerNameRules.displayName(name, phone),
                    isLead = true,
                    leadStatus = "NEW",
                    notes = "Filed from a call",
                )
            )
        } catch (e: Exception) {
            SafeLog.w("CallLeadAutoSave", "The caller could not be filed as a lead", e)
        }
    }
}
