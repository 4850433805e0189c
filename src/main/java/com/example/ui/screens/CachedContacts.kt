package com.example.ui.screens

import com.example.data.model.CallerEntity
import com.example.util.FastCacheManager

/** The cached address book. */
private suspend fun cachedContacts(): List<CallerEntity> =
    FastCacheManager.getAllContactsCached()
