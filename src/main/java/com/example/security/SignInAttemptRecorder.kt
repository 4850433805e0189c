/*
 * Records sign-in attempts through SignInAttemptRepository and, for refused ones, joins a camera
 * picture to the same record. On a refused attempt, the message becomes a reason, a row is written
 * with a placeholder note, the capturer runs, and then the row gets either the photo path or a
 * no-photo note. The row's id links these steps, so the write must come before any attach or note.
 * An id of 0 means the write failed. Repository errors are logged and swallowed, so callers never
 * see them.
 */
package com.example.security

import android.content.Context
import com.example.data.model.SignInAttemptEntity
import com.example.data.repository.SignInAttemptRepository
import com.example.util.SafeLog
import java.io.File

/**
 * Writes down sign-in attempts and, for refused ones, the picture taken of
 * that moment.
 *
 * The record is written before the camera runs; the picture is added to the
 * same record afterwards. If there is no picture, the record says so instead
 * of pointing the owner at a file that does not exist.
 */
object SignInAttemptRecorder {

    private const val TAG = "SignInAttemptRecorder"

    /** What the record says in the place where the photo would have been. */
    const val NO_PHOTO_NOTE: String = "No photo was taken this time."

    /**
     * Writes down a sign-in that went through. No photo is taken.
     */
    suspend fun recordSuccess(
        context: Context,
        identifier: String,
        identifierKind: String,
    ): Long = write(context, identifier, identifierKind, succeeded = true, reason = "SUCCEEDED")

    /**
     * Writes down a sign-in that was refused, then takes the picture and adds
     * it to the same record; if it held nothing, the record says so.
     *
     * Returns the record's id, or 0 if it could not be written, in which case
     * no picture is taken.
     */
    suspend fun recordFailure(
        context: Context,
        identifier: String,
        identifierKind: String,
        message: String,
        capturer: SignInPhotoCapturer,
        repository: SignInAttemptRepository = SignInAttemptRepository.create(context),
    ): Long {
        // The free-form failure message is turned into the reason stored on the row; the mapping
        // lives in SignInAttemptReason.
        val reason = SignInAttemptReason.fromMessage(message)
        // The same repository instance is passed on, so the write and the later attach or note go
        // through one object instead of each making its own by default.
        val attemptId = write(
            context = context,
            identifier = identifier,
            identifierKind = identifierKind,
            succeeded = false,
            reason = reason,
            repository = repository,
        )
        // An id of 0 means the write failed, so stopping here keeps the camera from opening for a
        // record that does not exist.
        if (attemptId == 0L) return attemptId

        // A throwing capturer becomes null, so the row still gets the no-photo note rather than
        // keeping the "Taking the photo now." placeholder.
        val file = try {
            capturer.capturePhoto(context)
        } catch (cause: Exception) {
            SafeLog.w(TAG, "The camera could not take the picture of that moment", cause)
            null
        }

        attachPhoto(context, attemptId, file, repository)
        return attemptId
    }

    /**
     * Adds a picture to a record that was already written.
     *
     * A missing or empty camera file is no picture at all, and the record says so.
     */
    suspend fun attachPhoto(
        context: Context,
        attemptId: Long,
        file: File?,
        repository: SignInAttemptRepository = SignInAttemptRepository.create(context),
    ) {
        // Null files and files that holdsRealPhoto rejects both replace the placeholder with
        // NO_PHOTO_NOTE.
        if (file == null || !SignInAttemptCamera.holdsRealPhoto(file)) {
            markNoPhoto(context, attemptId, NO_PHOTO_NOTE, repository)
            return
        }
        // A failure here is only logged, and the row keeps whatever note it already had, such as
        // the placeholder.
        try {
            repository.attachPhoto(attemptId, file.absolutePath)
        } catch (cause: Exception) {
            SafeLog.e(TAG, "A photo could not be joined to its record", cause)
        }
    }

    /**
     * Says, on the record itself, why there is no picture.
     */
    suspend fun markNoPhoto(
        context: Context,
        attemptId: Long,
        note: String,
        repository: SignInAttemptRepository = SignInAttemptRepository.create(context),
    ) {
        try {
            repository.setPhotoNote(attemptId, note)
        } catch (cause: Exception) {
            SafeLog.e(TAG, "A record could not be marked as having no photo", cause)
        }
    }

    /**
     * Removes a record, and the picture attached to it, if any.
     */
    suspend fun remove(
        context: Context,
        attemptId: Long,
    ) {
        try {
            val repository = SignInAttemptRepository.create(context)
            // The row is read before it is deleted so its photo path is still known once the row
            // is gone.
            val attempt = repository.findById(attemptId)
            repository.delete(attemptId)
            // A missing row, a null path and a blank path all stop here without touching any file.
            val path = attempt?.photoPath?.takeIf { it.isNotBlank() } ?: return
            SignInAttemptCamera.discard(File(path))
        } catch (cause: Exception) {
            SafeLog.e(TAG, "A record could not be removed", cause)
        }
    }

    /** Returns the new record's id, or 0 if it could not be written. */
    private suspend fun write(
        context: Context,
        identifier: String,
        identifierKind: String,
        succeeded: Boolean,
        reason: String,
        repository: SignInAttemptRepository = SignInAttemptRepository.create(context),
    ): Long {
        return try {
            // Successful rows get an empty note because no photo will follow. Refused rows start
            // with a placeholder that attachPhoto or markNoPhoto later overwrites.
            repository.record(
                SignInAttemptEntity(
                    identifier = identifier,
                    identifierKind = identifierKind,
                    succeeded = succeeded,
                    reason = reason,
                    photoPath = null,
                    photoNote = if (succeeded) "" else "Taking the photo now.",
                )
            )
        } catch (cause: Exception) {
            SafeLog.e(TAG, "A moment could not be written down", cause)
            // Zero is the value recordFailure checks before it opens the camera.
            0L
        }
    }
}
