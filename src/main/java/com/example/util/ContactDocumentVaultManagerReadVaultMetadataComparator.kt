package com.example.util

import kotlin.comparisons.compareValues

/** Newest-first order of the files read from the vault metadata. */
internal val vaultMetadataNewestFirst =
    Comparator<ContactDocumentVaultManager.ContactVaultFile> { first, second ->
        compareValues(second.createdAt, first.createdAt)
    }
