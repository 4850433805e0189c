/*
 * Whether the app may still keep capturing a feature's data: once a person has neither the feature
 * running nor their consent to it on record, its capture counts as switched off.
 */
package com.example.util

import android.content.Context

object PrivacyDataManager {
    fun isCaptureDisabled(context: Context, featureTag: String): Boolean =
        !FeatureUsageTracker.isModuleActiveOrConsented(context, featureTag)
}
