package com.example.ui.screens

import com.example.util.FastCacheManager

/** The fast cache's name for a number, or null when it has none. */
private suspend fun freshNameLookup(phone: String): String? =
    FastCacheManager.getFastName(phone)
