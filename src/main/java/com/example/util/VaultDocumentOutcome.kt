/*
 * Result of a vault-document request: a file to open or a reason it can't be opened.
 */
package com.example.util

import java.io.File

/**
 * Disposition of a vault-document content request: either a file that is
 * ready to open, or a message explaining why it is unavailable.
 */
sealed class VaultDocumentOutcome {
    /**
     * Holds what is needed to open the file.
     */
    data class Ready(
        val file: File,
        val displayName: String,
        val mimeType: String
    ) : VaultDocumentOutcome()

    /** [message] explains why the document cannot be opened. */
    data class Unavailable(val message: String) : VaultDocumentOutcome()
}
