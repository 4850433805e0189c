/*
 * Where alarm photos and onboarding media are uploaded: an n8n webhook. Its address is a setting,
 * the system property `whocaller.n8nPhotoUploadWebhook`, which runs and tests point at this
 * machine; without it the coded placeholder stands, and callers read the placeholder marker as
 * "no upload gateway configured" and keep everything on the phone.
 */
package com.example.util

object PhotoUploadWorker {
    private const val WEBHOOK_PROPERTY = "whocaller.n8nPhotoUploadWebhook"
    private const val CODED_WEBHOOK = "https://YOUR_N8N_PHOTO_UPLOAD_URL"

    val N8N_PHOTO_UPLOAD_WEBHOOK: String
        get() = System.getProperty(WEBHOOK_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: CODED_WEBHOOK
}
