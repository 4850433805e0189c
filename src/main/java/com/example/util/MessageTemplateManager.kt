/*
 * Saves, changes, lists and removes message ideas through the database access object, and keeps
 * each idea's optional reference picture as a copy in a folder under the app's files directory.
 * Every public suspend call runs on the IO dispatcher and turns failures into null, false or an
 * empty list instead of throwing. Saving and changing copy a new picture before writing the
 * record. An old picture file is deleted only after the record no longer points to it, and a
 * failed insert deletes the copy just made. Picture deletion is limited to files directly inside
 * the app's own picture folder.
 */
package com.example.util

import android.content.Context
import android.net.Uri
import com.example.data.dao.MessageTemplateDao
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.MessageTemplateEntity
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles the saved message ideas.
 *
 * A message idea is a title and the words of the message, with an optional
 * reference picture. This helper keeps both. It stops a message that has no
 * name or no words from being kept. The picture is kept as an on-device copy
 * of the picture the person chose.
 */
object MessageTemplateManager {

    private const val TAG = "MessageTemplateManager"

    /** Folder, inside the app's own storage, that holds the reference pictures. */
    private const val TEMPLATE_FOLDER = "message_templates"

    /** Category used when none is given. */
    const val DEFAULT_CATEGORY: String = "General"

    /**
     * Keeps a new message idea.
     *
     * @param title A short name shown in the list.
     * @param body The words of the message.
     * @param picture An optional reference picture, or null.
     * @param category A group to keep the message under.
     * @return The saved message, or null when it was left empty or could
     *     not be kept.
     */
    suspend fun saveTemplate(
        context: Context,
        title: String,
        body: String,
        picture: Uri? = null,
        category: String = DEFAULT_CATEGORY,
    ): MessageTemplateEntity? = withContext(Dispatchers.IO) {
        // isBlank treats whitespace-only text as empty, so a title of spaces is refused before any
        // picture is copied and no file is left behind.
        if (title.isBlank() || body.isBlank()) {
            SafeLog.w(TAG, "A message with no name or no words was not kept")
            return@withContext null
        }

        // Keep an on-device copy of the reference picture, when one was given.
        val savedPicture: String? = picture?.let { keepPicture(context, it) }

        // One timestamp feeds both fields, so a new record starts with createdAt equal to
        // updatedAt.
        val now = System.currentTimeMillis()
        // Only the title and category are trimmed and the body is kept as typed; a category of
        // only spaces becomes DEFAULT_CATEGORY.
        val template = MessageTemplateEntity(
            title = title.trim(),
            body = body,
            imagePath = savedPicture,
            category = category.trim().ifBlank { DEFAULT_CATEGORY },
            createdAt = now,
            updatedAt = now,
        )

        try {
            // The row id returned by the insert is put on a copy of the entity, so the caller gets
            // the stored id.
            val newId = dao(context).insertTemplate(template)
            template.copy(id = newId)
        } catch (throwable: Throwable) {
            SafeLog.w(TAG, "The message could not be kept", throwable)
            // The picture copy was made before the insert, so it is deleted here and no file is
            // left that no record points to; a null path is ignored by removePictureFile.
            removePictureFile(context, savedPicture)
            null
        }
    }

    /**
     * Records a change to a message idea. The title and words are updated;
     * the reference picture can be replaced or cleared.
     *
     * @param template The message with its id.
     * @param picture A new reference picture, or null.
     * @param removePicture True to take the current reference picture away.
     * @return The idea as it stands after the change, or null when it was
     *     left empty or could not be changed.
     */
    suspend fun updateTemplate(
        context: Context,
        template: MessageTemplateEntity,
        picture: Uri? = null,
        removePicture: Boolean = false,
    ): MessageTemplateEntity? = withContext(Dispatchers.IO) {
        // The same blank check as saving, done before any database read or picture copy.
        if (template.title.isBlank() || template.body.isBlank()) {
            SafeLog.w(TAG, "A message with no name or no words was not changed")
            return@withContext null
        }
        try {
            val dao = dao(context)
            // The stored row supplies the old picture path and creation time. When no row is
            // found, the caller's own values are used instead.
            val current = dao.getTemplateById(template.id)
            val oldImagePath = current?.imagePath ?: template.imagePath

            // Removal wins over a new picture: with removePicture true, a given picture is never
            // copied. If copying a new picture fails, the idea keeps its old path instead of
            // losing its picture.
            val imagePath = when {
                removePicture -> null
                picture != null -> keepPicture(context, picture) ?: oldImagePath
                else -> oldImagePath
            }

            // createdAt comes from the stored row, so a caller cannot shift it; only updatedAt
            // moves to now.
            val updated = template.copy(
                imagePath = imagePath,
                createdAt = current?.createdAt ?: template.createdAt,
                updatedAt = System.currentTimeMillis(),
            )
            dao.updateTemplate(updated)

            // Once the change is recorded, the old replaced or removed picture
            // no longer backs anything. Clear it away only after the record
            // is saved.
            if (oldImagePath != null && oldImagePath != imagePath) {
                // Example: old path A and a new copy B means A is deleted once B is recorded. If
                // the copy failed, imagePath still equals A and nothing is deleted.
                removePictureFile(context, oldImagePath)
            }
            updated
        } catch (throwable: Throwable) {
            SafeLog.w(TAG, "The message could not be changed", throwable)
            null
        }
    }

    /**
     * Removes a saved message idea and clears away its reference picture.
     *
     * @return True when the message was removed, false when it could not be.
     */
    suspend fun deleteTemplate(
        context: Context,
        template: MessageTemplateEntity,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            dao(context).deleteTemplate(template)
            // Clear the picture away only after the record is removed.
            removePictureFile(context, template.imagePath)
            true
        } catch (throwable: Throwable) {
            SafeLog.w(TAG, "The message could not be removed", throwable)
            false
        }
    }

    /** Removes a saved message idea by its id. */
    suspend fun deleteTemplateById(context: Context, id: Long): Boolean =
        withContext(Dispatchers.IO) {
            // A missing id gives false without calling deleteTemplate; the delete then runs inside
            // this same IO context.
            val template = dao(context).getTemplateById(id) ?: return@withContext false
            deleteTemplate(context, template)
        }

    /**
     * Returns every saved message idea, or an empty list when they could not be read.
     */
    suspend fun listTemplates(context: Context): List<MessageTemplateEntity> =
        withContext(Dispatchers.IO) {
            try {
                // A read failure yields an empty list, so callers cannot tell it apart from having
                // no saved ideas.
                dao(context).getAllTemplates()
            } catch (throwable: Throwable) {
                SafeLog.w(TAG, "The messages could not be read", throwable)
                emptyList()
            }
        }

    /** Returns one saved message idea by id, or null. */
    suspend fun getTemplate(context: Context, id: Long): MessageTemplateEntity? =
        withContext(Dispatchers.IO) {
            try {
                // Null covers both an unknown id and a failed read.
                dao(context).getTemplateById(id)
            } catch (throwable: Throwable) {
                SafeLog.w(TAG, "The message could not be read", throwable)
                null
            }
        }

    /**
     * Resolves the stored reference picture path to a file.
     *
     * @return The picture file, or null when no picture was attached.
     */
    fun pictureFile(path: String?): File? {
        // An empty or whitespace path means no picture; otherwise a File is returned without
        // checking that it exists.
        if (path == null || path.isBlank()) return null
        return File(path)
    }

    // ── Picture storage ─────────────────────────────────────────────

    /**
     * Copies the chosen reference picture into the app's own folder and
     * returns the on-device path.
     *
     * @return The on-device path, or null when it could not be kept.
     */
    private fun keepPicture(context: Context, sourceUri: Uri): String? {
        return try {
            val folder = pictureFolder(context)
            // mkdirs is tried only when the folder is missing, and a false result means the folder
            // could not be made.
            if (!folder.exists() && !folder.mkdirs()) {
                SafeLog.w(TAG, "The folder for the pictures could not be made")
                return null
            }

            // The name is template_, the current millis, the first 8 characters of a random UUID
            // and the type suffix. The random part keeps two copies made in the same millisecond
            // from sharing a name.
            val name = "template_${System.currentTimeMillis()}_" +
                UUID.randomUUID().toString().take(8) + suffixFor(context, sourceUri)
            val destination = File(folder, name)

            // Copy to a temporary file first; only a finished copy, moved
            // into the final name, is kept, so a stopped copy does not keep
            // a broken picture.
            val inProgress = File(folder, "$name.part")
            // When openInputStream returns null, the run branch logs and returns null. No .part
            // file exists then, because the output stream is opened only inside use.
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(inProgress).use { output ->
                    input.copyTo(output)
                }
            } ?: run {
                SafeLog.w(TAG, "The picture that was chosen could not be read")
                return null
            }

            // Both files sit in the same folder, so a rename normally moves the finished copy into
            // place in one step.
            if (!inProgress.renameTo(destination)) {
                // Fall back to a copy when the rename fails.
                inProgress.copyTo(destination, overwrite = true)
                inProgress.delete()
            }
            // The absolute path is what gets stored. removePictureFile later compares this path's
            // parent with the picture folder before deleting.
            destination.absolutePath
        } catch (throwable: Throwable) {
            SafeLog.w(TAG, "The picture for the message could not be kept", throwable)
            null
        }
    }

    /**
     * Deletes a stored reference picture file, but only when it lives in this app's
     * own folder. Any other path is left alone.
     */
    private fun removePictureFile(context: Context, imagePath: String?) {
        if (imagePath.isNullOrBlank()) return
        try {
            val file = File(imagePath)
            // Only a file whose direct parent is the picture folder is deleted. A file in a
            // subfolder of it, or any path elsewhere, is left in place.
            if (file.parentFile?.absolutePath == pictureFolder(context).absolutePath &&
                file.exists()
            ) {
                file.delete()
            }
        } catch (throwable: Throwable) {
            SafeLog.w(TAG, "The picture of the message could not be cleared away", throwable)
        }
    }

    /** The app-internal folder that holds the reference pictures. */
    private fun pictureFolder(context: Context): File =
        File(context.applicationContext.filesDir, TEMPLATE_FOLDER)

    /** Keeps the source picture's file type on the copy. */
    private fun suffixFor(context: Context, sourceUri: Uri): String {
        // A failed type lookup is treated the same as an unknown type.
        val mime = try {
            context.contentResolver.getType(sourceUri)
        } catch (_: Throwable) {
            null
        }
        // Example: "image/png" gives ".png", while "image/jpeg", any other type or null gives
        // ".jpg".
        return when (mime) {
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            "image/gif" -> ".gif"
            else -> ".jpg"
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private fun dao(context: Context): MessageTemplateDao =
        WhoCallerDatabase.getDatabase(context.applicationContext).messageTemplateDao()

}
