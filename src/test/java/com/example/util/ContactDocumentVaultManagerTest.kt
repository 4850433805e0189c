/*
 * The contact drive job: a note filed under a contact is listed for that contact and across the
 * drive, keeps the notes written on it, and is gone from both lists and from storage once deleted.
 */
package com.example.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactDocumentVaultManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aFiledNoteIsListedAnnotatedAndDeleted() {
        val note = ContactDocumentVaultManager.addTextNoteToVault(context, "+919876543210", "Asha", "Quote", "Two rooms")
        assertTrue(note.isNote)
        assertEquals("Two rooms", File(note.localPath).readText())
        assertEquals(listOf(note.fileId), ContactDocumentVaultManager.getFilesForContact(context, "+919876543210").map { it.fileId })

        assertTrue(ContactDocumentVaultManager.updateFileNotes(context, "+919876543210", note.fileId, "call back"))
        assertEquals("call back", ContactDocumentVaultManager.findFileById(context, note.fileId)?.notes)

        assertTrue(ContactDocumentVaultManager.deleteFileFromVault(context, "+919876543210", note.fileId))
        assertTrue(ContactDocumentVaultManager.getAllVaultFilesAcrossContacts(context).isEmpty())
        assertFalse(File(note.localPath).exists())
        assertFalse(ContactDocumentVaultManager.deleteFileFromVault(context, "+919876543210", note.fileId))
    }
}
