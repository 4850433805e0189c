/*
 * Picks the caller held in a Compose state. A local row with a real name wins. Otherwise a name
 * from the fast cache or the phonebook becomes a new unverified entity. If neither gives a usable
 * name, the state is left unchanged.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.util.FastCacheManager

internal suspend fun resolveCloudCaller(
    ownLocalRow: CallerEntity?,
    cleanDigits: String,
    phone: String,
    context: Context,
    cloudCaller: MutableState<CallerEntity?>
) {
    // A blank name, or the literal Unknown in any letter case, counts as having no name.
    if (ownLocalRow != null && ownLocalRow.name.isNotBlank() && !ownLocalRow.name.equals("Unknown", ignoreCase = true)) {
        cloudCaller.value = ownLocalRow
        return
    }
    // The cache is tried before the phonebook, and cleaned digits before the raw number; the first
    // non-null result wins.
    val resolvedName = FastCacheManager.getFastName(cleanDigits)
        ?: FastCacheManager.getFastName(phone)
        ?: FastCacheManager.queryPhonebookSync(context, cleanDigits)
        ?: FastCacheManager.queryPhonebookSync(context, phone)

    if (resolvedName != null && resolvedName.isNotBlank() && !resolvedName.equals("Unknown", ignoreCase = true)) {
        val isContact = com.example.util.ContactLookupHelper.isContactInPhonebook(
            context,
            cleanDigits
        ) || com.example.util.ContactLookupHelper.isContactInPhonebook(context, phone)

        // The contact flag is true if either form of the number is in the phonebook.
        cloudCaller.value = CallerEntity(
            phone = phone,
            name = resolvedName,
            isVerified = false,
            isContact = isContact
        )
    }
}
