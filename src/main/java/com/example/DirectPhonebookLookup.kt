/*
 * Looks up a phonebook name by the cleaned number, then falls back to the current phone.
 */
package com.example

import com.example.util.FastCacheManager

internal fun CallActivity.lookupDirectPhonebook(cleanPhone: String): String? =
  FastCacheManager.queryPhonebookSync(applicationContext, cleanPhone)
    ?: FastCacheManager.queryPhonebookSync(applicationContext, currentPhone)
