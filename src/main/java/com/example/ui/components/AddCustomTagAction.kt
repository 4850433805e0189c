/*
 * Saves a new custom tag named by clean, first in preferences, then as a PERSONAL tag row whose
 * color is read from newTagSelectedColorHex at call time. It then starts a cloud sync with the
 * same context, database and preferences. All three steps run in order inside one try block. Any
 * exception stops the later steps and is only logged.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ContactTagEntity
import com.example.data.model.TagType
import com.example.util.SafeLog
import kotlin.coroutines.cancellation.CancellationException

class AddCustomTagAction(private val prefs: com.example.data.repository.UserPreferencesRepository, private val clean: kotlin.String, private val db: WhoCallerDatabase, private val context: android.content.Context, private val newTagSelectedColorHex: MutableState<String>) {
    suspend operator fun invoke() {
                    try {
                        // If this throws, neither the database row nor the sync happens.
                        prefs.addCustomTag(clean)
                        // Write to DB
                        db.contactTagDao().insertTag(
                            ContactTagEntity(
                                name = clean,
                                type = TagType.PERSONAL,
                                colorHex = newTagSelectedColorHex.value,
                                description = "Custom Tag",
                                isSystemDefault = false
                            )
                        )
                        
                        // Automated cloud sync
                        com.example.util.LocalProfileBackupManager.triggerAutoCloudSync(
                            context = context,
                            db = db,
                            userPrefs = prefs
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The exception is swallowed after logging, so earlier writes are not
                        // undone.
                        SafeLog.w("TagSelectionDialog", "Something in this part did not work", e)
                    }
    }
}
