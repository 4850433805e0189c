/*
 * Saves a suggested name through the repository on the IO dispatcher, then mirrors it into the
 * fast cache once that write finishes.
 */
package com.example

import com.example.util.FastCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CallActivity.persistSuggestedName(cleanPhone: String, suggested: String) {
    val repo = awaitRepository()
    withContext(Dispatchers.IO) {
        repo.suggestName(cleanPhone, suggested)
    }
    FastCacheManager.putFastName(cleanPhone, suggested)
}
