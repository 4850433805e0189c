/*
 * Adds the name in clean as a custom tag to the pool that selectedTagCategory holds when invoked,
 * writing it both to preferences and as a non-system tag row in the database. BUSINESS goes to the
 * business list with a green color; every other value goes to the personal list with a blue one.
 * Any exception is caught and logged, so the caller never learns of a failure.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ContactTagEntity
import com.example.data.model.TagType
import com.example.util.SafeLog

class AddCategoryTagAction(private val prefs: com.example.data.repository.UserPreferencesRepository, private val clean: kotlin.String, private val db: WhoCallerDatabase, private val selectedTagCategory: MutableState<TagType>) {
    suspend operator fun invoke() {
        try {
            // Actually add this new custom tag to the selected category pool
            if (selectedTagCategory.value == TagType.BUSINESS) {
                // The preference write runs before the database insert, so if the insert throws,
                // preferences already hold the tag.
                prefs.addBusinessCustomTag(clean)
                // Ensure it exists in the entities as business category too
                db.contactTagDao().insertTag(
                    ContactTagEntity(
                        name = clean,
                        type = TagType.BUSINESS,
                        colorHex = "#10B981",
                        description = "Business CRM Tag",
                        isSystemDefault = false
                    )
                )
            } else {
                // Reached for every category except BUSINESS, not just PERSONAL.
                prefs.addPersonalCustomTag(clean)
                db.contactTagDao().insertTag(
                    ContactTagEntity(
                        name = clean,
                        type = TagType.PERSONAL,
                        colorHex = "#2563EB",
                        description = "Personal Contact Tag",
                        isSystemDefault = false
                    )
                )
            }
        } catch (e: Exception) {
            // The warning is the only trace of a failure.
            SafeLog.w("TagSelectionDialog", "Something in this part did not work", e)
        }
    }
}
