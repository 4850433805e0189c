package com.example.util

/**
 * Thrown when a backup is attempted without the consent it requires.
 */
class BackupConsentRequiredException(message: String) : IllegalStateException(message)
