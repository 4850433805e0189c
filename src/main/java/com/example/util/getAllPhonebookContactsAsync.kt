/*
 * Moves the phone-book read onto the Default dispatcher, so the calling coroutine's thread is not
 * blocked while contacts are gathered.
 */
package com.example.util

import android.content.Context
import com.example.data.model.CallerEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FastCacheManager.getAllPhonebookContactsAsync(context: Context): List<CallerEntity> =
    withContext(Dispatchers.Default) {
        getAllPhonebookContacts(context)
    }
