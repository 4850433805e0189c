/*
 * A phone that can listen, for tests: the microphone is granted and a speech recogniser is
 * installed, so the app's voice paths start one; Robolectric's ShadowSpeechRecognizer then hands
 * them what was "heard".
 */
package com.example.testutil

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.RecognitionService
import org.robolectric.Shadows.shadowOf

object SpeechRecogniser {
    fun install(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recogniser" }
            }
        )
    }
}
