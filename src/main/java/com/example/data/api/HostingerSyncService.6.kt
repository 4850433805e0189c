/*
 * Exposes profile, cover and gallery photo operations, social profile lookup and bulk data sync as
 * suspend functions. Each one moves its work onto Dispatchers.IO with withContext and passes its
 * arguments to a matching function with an Io suffix, returning that function's Result as is. The
 * class holds no state, so calls need no set order.
 */
package com.example.data.api

import android.content.Context
import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity
import com.example.data.model.SpamReportEntity
import kotlin.Result
import kotlin.Unit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HostingerSyncService {

    /**
     * Arguments are reordered for the delegate: context moves from first to last, after the bytes,
     * handle and phone.
     */
    suspend fun uploadProfilePhoto(context: android.content.Context, photoBytes: ByteArray, handle: String, phone: String): Result<String> = withContext(Dispatchers.IO) {
        uploadProfilePhotoIo(photoBytes, handle, phone, context)
    }

    suspend fun deleteProfilePhoto(context: android.content.Context, handle: String = "", phone: String = ""): Result<Boolean> = withContext(Dispatchers.IO) {
        deleteProfilePhotoIo(handle, phone)
    }

    suspend fun uploadCoverPhoto(context: android.content.Context, photoBytes: ByteArray, handle: String = "", phone: String = ""): Result<String> = withContext(Dispatchers.IO) {
        uploadCoverPhotoIo(photoBytes, handle, phone, context)
    }

    suspend fun deleteCoverPhoto(context: android.content.Context, handle: String = "", phone: String = ""): Result<Boolean> = withContext(Dispatchers.IO) {
        deleteCoverPhotoIo(handle, phone)
    }

    /**
     * Here handle comes before photoBytes in the public signature, but the delegate takes the
     * bytes first and caption before context.
     */
    suspend fun addGalleryPhoto(context: android.content.Context, handle: String, photoBytes: ByteArray, caption: String = "", phone: String = ""): Result<GalleryPhotoItem?> = withContext(Dispatchers.IO) {
        addGalleryPhotoIo(photoBytes, handle, phone, caption, context)
    }

    suspend fun deleteGalleryPhoto(id: Int, handle: String): Result<Boolean> = withContext(Dispatchers.IO) {
        deleteGalleryPhotoIo(id, handle)
    }

    suspend fun fetchMySocialProfile(context: android.content.Context, phone: String = "", email: String = "", handle: String = ""): Result<SocialProfileData?> = withContext(Dispatchers.IO) {
        fetchMySocialProfileIo(phone, email, handle)
    }
    
    // ── Bulk sync ──────────────────────────────────────────────────────────────
    suspend fun syncBulkData(
        callers: List<CallerEntity>,
        comments: List<PhoneCommentEntity>,
        reports: List<SpamReportEntity>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // All three lists go to one call, so a single Result covers the whole batch.
        syncBulkDataIo(callers, comments, reports)
    }
}
