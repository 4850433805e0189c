/*
 * Loads recent messages of the currently selected folder into shared Compose state, raising a
 * loading flag around the fetch.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState

import com.example.util.ImapAccountConfig
import com.example.util.ImapPop3MailService
import com.example.util.WebmailFetchResult

/**
 * If fetchRecentEmails throws, isLoading stays true and mailResult and config keep their old
 * values.
 */
suspend fun refreshWebmailEmails(
    mailService: ImapPop3MailService,
    forceRefresh: Boolean,
    isLoading: MutableState<Boolean>,
    selectedFolder: MutableState<String>,
    mailResult: MutableState<WebmailFetchResult?>,
    config: MutableState<ImapAccountConfig>
) { isLoading.value = true; mailResult.value = mailService.fetchRecentEmails(selectedFolder.value, forceRefresh); config.value = mailService.getConfig(); isLoading.value = false }
