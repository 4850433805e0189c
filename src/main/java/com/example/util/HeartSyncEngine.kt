/*
 * Settings of the heart-sync family onboarding, which goes through an n8n webhook. Like
 * PhotoUploadWorker's upload webhook, the address is a setting: the system property
 * whocaller.n8nOnboardingWebhook names it (a run or a test points it at this machine), and it
 * defaults to the coded placeholder, which the callers treat as "no gateway".
 */
package com.example.util

object HeartSyncEngine {
    private const val PLACEHOLDER = "https://YOUR_N8N_ONBOARDING_URL"

    /** The n8n webhook that creates a member's onboarding link. */
    val N8N_ONBOARDING_WEBHOOK_URL: String
        get() = System.getProperty("whocaller.n8nOnboardingWebhook")?.takeIf { it.isNotBlank() } ?: PLACEHOLDER
}
