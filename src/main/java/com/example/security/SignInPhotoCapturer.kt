package com.example.security

import android.content.Context
import java.io.File

/**
 * Takes the picture of whoever just failed a sign-in check.
 */
interface SignInPhotoCapturer {

    /**
     * Opens the camera and resolves to the file the picture was written to.
     */
    suspend fun capturePhoto(context: Context): File?
}
