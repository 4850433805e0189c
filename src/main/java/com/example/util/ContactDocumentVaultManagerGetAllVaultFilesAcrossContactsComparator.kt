package com.example.util

import kotlin.comparisons.compareValues

/** Newest-first order of the vault files listed across all contacts. */
internal val allVaultFilesNewestFirst =
    Comparator<ContactDocumentVaultManager.ContactVaultFile> { first, second ->
        compareValues(second.createdAt, first.createdAt)
    }
