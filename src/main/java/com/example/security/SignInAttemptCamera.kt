/*
 * Manages the private folder where sign-in attempt photos are written, gives the camera a
 * FileProvider content URI for a new file, and afterwards decides from the file's size whether a
 * capture really happened. A caller makes a file with newPhotoFile, passes the URI from uriFor to
 * the camera, then checks holdsRealPhoto and calls discard when the file stayed empty or missing.
 * Every path goes through photoFolder, so the folder is created again if it was removed.
 * clearAllPhotos empties that same folder.
 */
package com.example.security

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.util.SafeLog
import java.io.File

/**
 * The camera side of the sign-in attempt photo: where the photos are stored, how the camera gets a
 * URI to write into, and whether a capture actually produced a photo.
 *
 * The photo is stored in the app's own folder, reachable through a [FileProvider] URI.
 */
object SignInAttemptCamera {

    /** The one folder the attempt photos are kept in, inside the app's private storage. */
    private const val PHOTO_FOLDER = "who_checking_my_phone"

    private const val TAG = "SignInAttemptCamera"

    /**
     * The folder attempt photos live in, created on first use. It sits in the app's private files
     * directory.
     */
    fun photoFolder(context: Context): File {
        // The folder is resolved under filesDir on every call rather than kept in a field, so a
        // folder deleted between calls is simply made again.
        val dir = File(context.filesDir, PHOTO_FOLDER)
        // mkdirs also creates any missing parent folders, and an existing folder is left as it is.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** A file for one attempt. The [stamp] is the attempt's own timestamp, in the name. */
    fun newPhotoFile(context: Context, stamp: Long): File =
        File(photoFolder(context), "try_$stamp.jpg")

    /** The content URI the camera writes the photo through, so no broad storage access is needed. */
    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /** Whether the app is allowed to open the camera at all. */
    fun hasCameraPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    /** Whether this device has any camera to take the photo with. */
    fun deviceHasCamera(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /**
     * Whether the file holds an actual captured photograph. If the camera never delivered a frame the
     * file is missing or empty, and that is reported as no photo.
     */
    fun holdsRealPhoto(file: File): Boolean = file.exists() && file.length() > 0L

    /** Deletes a photo, e.g. when a capture turned out to be no photo at all. */
    fun discard(file: File?) {
        // Deletion failures are logged and swallowed, so a cleanup never interrupts the sign-in
        // flow that calls it.
        try {
            // A null file or one that is already gone does nothing, so discard can be called after
            // any capture outcome.
            if (file != null && file.exists()) file.delete()
        } catch (e: Exception) {
            SafeLog.w(TAG, "A photo could not be cleared away", e)
        }
    }

    /** Deletes every stored attempt photo. */
    fun clearAllPhotos(context: Context) {
        try {
            // listFiles gives null when the folder cannot be listed, and the safe call then skips
            // the loop entirely.
            photoFolder(context).listFiles()?.forEach { file ->
                try {
                    // Each file has its own try, so one failing delete does not stop the rest from
                    // being removed.
                    file.delete()
                } catch (e: Exception) {
                    SafeLog.w(TAG, "A photo could not be cleared away", e)
                }
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The photo folder could not be read", e)
        }
    }
}
