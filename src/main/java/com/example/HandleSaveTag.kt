/*
 * Saves a new tag for a number in a fixed order. The repository record and preference tag list
 * come first, and failures there escape the function. The local tag table and cloud CRM follow,
 * each failure only logged. Then the fast cache updates, and finally the on-screen caller if it is
 * the same number.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.CloudBusinessCrmManager
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog

suspend fun CallActivity.handleSaveTag(targetPhone: String, newTag: String, targetName: String, prefs: UserPreferencesRepository, cleanPhone: String, callerEntityState: MutableState<CallerEntity?>) {
        val repo = awaitRepository()
        repo.updateCallerTag(targetPhone, newTag, targetName)
        prefs.addCustomTag(newTag)
        // Any exception from awaiting the store or inserting the tag is logged, so the cloud and
        // cache updates below still run.
        try {
            val db = readyStore.await()
            db.contactTagDao().insertTag(
                com.example.data.model.ContactTagEntity(
                    name = newTag,
                    type = com.example.data.model.TagType.PERSONAL,
                    colorHex = "#2563EB",
                    description = "Custom Tag"
                )
            )
        } catch (e: Exception) {
            SafeLog.w("CallActivity", "Something in this part did not work", e)
        }

        // Record the tag for this number in the cloud CRM.
        try {
            CloudBusinessCrmManager.updateTags(
                this,
                PhoneNumberNormalizer.normalize(targetPhone),
                newTag
            )
        } catch (e: Exception) {
            SafeLog.w("CallActivity", "Something in this part did not work", e)
        }

        // Mirror the tag into the fast cache
        FastCacheManager.updateCallerTag(targetPhone, newTag)

        val currentPhone = callerEntityState.value?.phone ?: ""
        // The shown caller is updated when its number matches the target by normalized comparison
        // or when the target equals the cleaned number; copy keeps every other field.
        if (callerEntityState.value != null &&
            (PhoneNumberNormalizer.isSameNumber(currentPhone, targetPhone) || targetPhone == cleanPhone)
        ) {
            callerEntityState.value = callerEntityState.value?.copy(tag = newTag)
        }
}
