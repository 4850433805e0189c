/*
 * Groups contact vault files into Drive folders, one per normalized phone number, and derives each
 * folder's headline, contact name, summary label and file icons for the screen. Each folder keeps
 * its files newest first, so the headline and contact name both come from the most recent file
 * that has them. Read errors are also mapped into the failure kinds the screen shows.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.util.ContactDocumentVaultManager.ContactVaultFile
import com.example.util.PhoneNumberNormalizer
import java.io.FileNotFoundException

private const val DRIVE_LOG_TAG = "WhoCallerDrive"

/**
 * Files whose phones normalize to the same key share one folder, and an empty input yields no
 * folders.
 */
fun buildDriveFolders(files: List<ContactVaultFile>): List<DriveNumberFolder> =
    files.groupBy { driveFolderKey(it.phone) }
        .map { (key, items) ->
            val sorted = items.sortedByDescending { it.createdAt }
            DriveNumberFolder(
                key = key,
                headline = driveHeadline(key, sorted),
                contactName = driveContactName(sorted),
                files = sorted
            )
        }
        // Newest numbers first by their most recent file.
        .sortedByDescending { folder -> folder.files.firstOrNull()?.createdAt ?: 0L }

/**
 * When normalization gives a blank result, the trimmed raw phone is used instead, so all files
 * with blank phones share the "" key.
 */
private fun driveFolderKey(phone: String): String =
    PhoneNumberNormalizer.normalize(phone).ifBlank { phone.trim() }

private fun driveHeadline(
    key: String,
    files: List<ContactVaultFile>
): String {
    // Folders keyed by a phone number show the number, preferring the newest file's own form.
    if (key.any { it.isDigit() }) {
        val raw = files.firstOrNull()?.phone?.takeIf { it.isNotBlank() } ?: key
        return PhoneNumberNormalizer.formatDisplay(raw)
    }
    // A key with no digits is a name or blank key, so the contact name comes first, then the key,
    // then a fixed label for the blank key.
    val contactName = driveContactName(files)
    return when {
        contactName.isNotBlank() -> contactName
        key.isNotBlank() -> key
        else -> "Drive items without a number"
    }
}

/**
 * Skips blank and "Unknown" names (any case) and returns the first remaining name in the list's
 * order, or an empty string.
 */
private fun driveContactName(files: List<ContactVaultFile>): String =
    files.firstOrNull { it.contactName.isNotBlank() && !it.contactName.equals("Unknown", ignoreCase = true) }
        ?.contactName
        ?.trim()
        .orEmpty()

/**
 * For example, 3 files in one digit-keyed folder give "3 files under 1 number"; an empty list
 * gives "0 files under 0 numbers", because all() is true when there are no folders.
 */
private fun driveSummaryLabel(folders: List<DriveNumberFolder>): String {
    val fileCount = folders.sumOf { it.fileCount }
    val fileNoun = if (fileCount == 1) "file" else "files"
    val folderCount = folders.size

    // When every folder is keyed by a phone number, the folders are counted as numbers.
    val numberFolders = folders.all { folder -> folder.key.any { it.isDigit() } }
    val folderNoun = when {
        folderCount == 1 && numberFolders -> "number"
        folderCount == 1 -> "folder"
        numberFolders -> "numbers"
        else -> "folders"
    }
    return "$fileCount $fileNoun under $folderCount $folderNoun"
}

/**
 * The checks run in order, so the first true flag picks the icon.
 */
private fun driveFileIcon(file: ContactVaultFile): ImageVector = when {
    file.isPdf -> Icons.Filled.PictureAsPdf
    file.isImage -> Icons.Filled.Image
    file.isVideo -> Icons.Filled.PlayArrow
    file.isNote -> Icons.Filled.NoteAdd
    else -> Icons.Filled.Description
}

/**
 * Maps a Drive read error to a [DriveReadFailure] by walking its cause chain.
 * A `SecurityException` anywhere in the chain wins over a `FileNotFoundException`.
 * Depth-capped so a self-referencing chain can't loop forever.
 */
private fun driveReadFailureOf(failure: Throwable?): DriveReadFailure {
    var current: Throwable? = failure
    var sawSecurity = false
    var sawNotFound = false
    var depth = 0
    // Both flags are gathered over the whole walk, so the result does not depend on where each
    // exception sits in the chain.
    while (current != null && depth < 8) {
        when (current) {
            is SecurityException -> sawSecurity = true
            is FileNotFoundException -> sawNotFound = true
        }
        current = current.cause
        depth++
    }
    return when {
        sawSecurity -> DriveReadFailure.NotAllowed
        sawNotFound -> DriveReadFailure.NotFound
        else -> DriveReadFailure.Unknown
    }
}
