/*
 * Builds a per-service billing summary by merging a billing cycle's itemized breakdown with live
 * feature sessions, keyed on canonical feature tags. normalizeTag folds tag variants into one
 * canonical tag. canonicalDisplayName and calculate both rely on it, so the breakdown, rates,
 * catalogue and session lookups all use the same keys. calculate makes one CalculatedServiceUsage
 * row per canonical feature from FeatureUsageTracker.effectiveFeatures, then copies the cycle's
 * totals, limits and projections into a UnifiedBillingSummary. The object keeps no state between
 * calls, and both data classes derive their display strings on every read.
 */
package com.example.util

import java.util.Locale

object UnifiedBillingEngine {

    /**
     * Used only when the catalogue has no non-blank title for the general compute tag.
     */
    private const val GENERAL_COMPUTE_DISPLAY_NAME = "General Usage"
    /**
     * Canonical tag for null, blank or unrecognized raw tags, so every usage has a row to land in.
     */
    const val TAG_GENERAL_COMPUTE = "GENERAL_COMPUTE"

    /**
     * One row per canonical feature; calculate sets cloudSubtotalInr, calculatedSubtotalInr and
     * effectiveSubtotalInr to the same breakdown subtotal, and unitRateInr holds a per-minute
     * rate.
     */
    data class CalculatedServiceUsage(
        val featureTag: String,
        val title: String,
        val category: String,
        val icon: String,
        val description: String,
        val unitRateInr: Double,
        val publishedHourlyRateInr: Double,
        val cloudMinutes: Int,
        val sessionMinutes: Int,
        val effectiveMinutes: Int,
        val cloudSubtotalInr: Double,
        val calculatedSubtotalInr: Double,
        val effectiveSubtotalInr: Double,
        val sessionsCount: Int,
        val isSessionActive: Boolean,
        val isSubscribed: Boolean,
        val currencySymbol: String = "₹",
        val hasPublishedAmount: Boolean = true,
    ) {
        /**
         * Returns the published hourly rate as is; it is not unitRateInr multiplied by 60, so the
         * two can disagree.
         */
        val unitHourlyRateInr: Double get() = publishedHourlyRateInr

        /**
         * A zero or negative published rate shows text instead of a price; for example, 12.5
         * becomes "₹12.50/hr", and Locale.US keeps the decimal point a dot.
         */
        val formattedRate: String get() = if (publishedHourlyRateInr > 0.0) {
            "$currencySymbol${String.format(Locale.US, "%.2f", publishedHourlyRateInr)}/hr"
        } else {
            "Price set by your account"
        }

        /**
         * Same rule as formattedRate, with only a longer suffix, so a change to one usually needs
         * the same change in the other.
         */
        val formattedHourlyRate: String get() = if (publishedHourlyRateInr > 0.0) {
            "$currencySymbol${String.format(Locale.US, "%.2f", publishedHourlyRateInr)}/hour"
        } else {
            "Price set by your account"
        }

        val formattedSubtotal: String
            get() {
                // A dash marks a feature with no breakdown entry, so its zero subtotal is not
                // shown as a real charge.
                if (!hasPublishedAmount) return "—"
                // Rounds to two places; for example, 3.456 becomes "₹3.46".
                return "$currencySymbol${String.format(Locale.US, "%.2f", effectiveSubtotalInr)}"
            }
    }

    /**
     * Totals come from the cycle, not from summing the rows; itemizedServices holds every
     * canonical feature, while activeOrUsedServices keeps only subscribed rows.
     */
    data class UnifiedBillingSummary(
        val totalSpendInr: Double,
        val totalComputeMinutes: Int,
        val activeServicesCount: Int,
        val itemizedServices: List<CalculatedServiceUsage>,
        val activeOrUsedServices: List<CalculatedServiceUsage>,
        val usageLimitInr: Double,
        val alertUsageAmountInr: Double,
        val usageRatio: Float,
        val alertRatio: Float,
        val isUsageLimitReached: Boolean,
        val isAlertThresholdReached: Boolean,
        val outstandingAmountInr: Double,
        val isOverdue: Boolean,
        val isLocked: Boolean,
        val hourlyBurnRateInr: Double,
        val dailyBurnRateInr: Double,
        val monthlyProjectedInr: Double,
        val currencySymbol: String = "₹",
        val isFiguresRefreshed: Boolean = true,
    ) {
        /**
         * These two go through CurrencyHelper and do not pass this summary's currencySymbol,
         * unlike formattedUsageLimit.
         */
        val formattedTotalSpend: String get() = CurrencyHelper.formatTotal(totalSpendInr)
        val formattedOutstanding: String get() = CurrencyHelper.formatOutstanding(outstandingAmountInr)
        /**
         * A zero or negative limit means no fixed amount, so text is shown instead; for example,
         * 1500.0 becomes "₹1500.00".
         */
        val formattedUsageLimit: String get() = if (usageLimitInr > 0.0) {
            "$currencySymbol${String.format(Locale.US, "%.2f", usageLimitInr)}"
        } else {
            "Live policy"
        }
    }

    /**
     * Maps any raw feature tag variant (e.g. local sessions, cloud drive variants, legacy tags)
     * to its canonical tag; unknown or empty tags map to GENERAL_COMPUTE.
     */
    fun normalizeTag(rawTag: String?): String {
        // Null and whitespace-only input both become empty, and Locale.ROOT keeps upper-casing the
        // same on every device locale.
        val tag = rawTag?.trim()?.uppercase(Locale.ROOT) ?: ""
        // For example, null or "  " returns GENERAL_COMPUTE before the mapping.
        if (tag.isEmpty()) return TAG_GENERAL_COMPUTE
        // Known canonical tags map to themselves so they don't fall to else, and variants fold
        // together; for example, " meet" becomes "GOOGLE_MEET_INSTANT" and "CLOUD_BACKUP_VAULT"
        // becomes "CALL_BACKUP_CLOUD_SYNC". A tag missing here is billed and shown as general
        // compute.
        return when (tag) {
            "WHO_CALLER_DETOX" -> "WHO_CALLER_DETOX"
            "CALLER_ANNOUNCER" -> "CALLER_ANNOUNCER"
            "SPIDEY_AI" -> "SPIDEY_AI"
            "CALL_BACKUP_CLOUD_SYNC" -> "CALL_BACKUP_CLOUD_SYNC"
            "WHOIS_REPUTATION_LOOKUP" -> "WHOIS_REPUTATION_LOOKUP"
            "CALENDAR_ALARM_TRACKER" -> "CALENDAR_ALARM_TRACKER"
            "CLOUD_STORAGE_VAULT" -> "CLOUD_STORAGE_VAULT"
            "AUTO_SAVE_CRM_LEADS" -> "AUTO_SAVE_CRM_LEAD"
            "AUTO_SAVE_CRM_LEAD" -> "AUTO_SAVE_CRM_LEAD"
            "CLOUD_BACKUP_VAULT" -> "CALL_BACKUP_CLOUD_SYNC"
            "MULTI_TAG_LABELING" -> "MULTI_TAG_LABELING"
            "REMOTE_PORTAL_SYNC" -> "REMOTE_PORTAL_SYNC"
            "MEET", "GOOGLE_MEET_INSTANT", "MEET_INSTANT", "GOOGLE_MEET" -> "GOOGLE_MEET_INSTANT"
            "INSTANT_CHAT" -> "INSTANT_CHAT"
            "FILES_VAULT" -> "CLOUD_STORAGE_VAULT"
            "MESSAGE_TEMPLATES" -> "MESSAGE_TEMPLATES"
            "CALL_FOLLOW_UP", "SMART_CALL_FOLLOW_UPS", "FOLLOW_UP", "FOLLOW_UP_REMINDERS" -> "SMART_CALL_FOLLOW_UPS"
            "REMOTE_CARE_ALARMS" -> "REMOTE_CARE_ALARMS"
            "CALENDAR", "CALENDAR_TRACKER" -> "CALENDAR_ALARM_TRACKER"
            "DRIVE_CLOUD_SYNC", "CLOUD_DRIVE_SYNC" -> "CLOUD_DRIVE_SYNC"
            "CLOUD_DRIVE" -> "CLOUD_DRIVE_SYNC"
            "CLOUD_SYNC_DRIVE" -> "CLOUD_DRIVE_SYNC"
            "CLOUD_STORAGE_VAULT_SYNC" -> "CLOUD_DRIVE_SYNC"
            "CLOUD_CRM_SYNC" -> "CLOUD_CRM_SYNC"
            "PETER_ENGLISH" -> "PETER_ENGLISH"
            "WORK_WEBMAIL", "BUSINESS_WEBMAIL", "WEBMAIL" -> "BUSINESS_WEBMAIL"
            "BUSINESS_CRM_PIPELINE", "BUSINESS_CRM_LEADS_PIPELINE", "CRM_BUSINESS_PHONEBOOK" -> "BUSINESS_CRM_PIPELINE"
            "BUSINESS_MY_DRIVE", "MY_DRIVE", "BUSINESS_DRIVE" -> "BUSINESS_MY_DRIVE"
            "WHO_CHECKING_MY_PHONE" -> "WHO_CHECKING_MY_PHONE"
            "TRON_AI_CONSOLE" -> "TRON_AI_CONSOLE"
            "WHOCALLER_MARKETPLACE" -> "WHOCALLER_MARKETPLACE"
            "STAFF_ALARM", "STAFF_ALARMS" -> "STAFF_ALARMS"
            "VIDEO_ACTION_ALARM", "APP_VIDEO_ALARM" -> "VIDEO_ACTION_ALARM"
            "AI_PHOTO_PROMPT_ENGINE" -> "AI_PHOTO_PROMPT_ENGINE"
            "GENERAL_COMPUTE" -> "GENERAL_COMPUTE"
            "FAMILY_SHIELD_SYNC", "FAMILY_SHIELD_TELEMETRY" -> "FAMILY_SHIELD_TELEMETRY"
            "FAMILY_MEMBER_WARD" -> "FAMILY_MEMBER_WARD"
            "WHATSAPP_DIRECT_CALL" -> "WHATSAPP_DIRECT_CALL"
            "BLUETOOTH_PHONE_FINDER" -> "BLUETOOTH_PHONE_FINDER"
            "LOCATION_WEATHER_RADAR" -> "LOCATION_WEATHER_RADAR"
            "EXPANDED_PINNED_CONTACTS" -> "EXPANDED_PINNED_CONTACTS"
            "DOC_SCANNER_SMART_CROP" -> "DOC_SCANNER_SMART_CROP"
            "SMART_CALL_ALARM", "APP_CALL_ALARM" -> "SMART_CALL_ALARM"
            "CRM_CALL_LOG" -> "CALL_BACKUP_CLOUD_SYNC"
            "CRM_AMC_CONTRACTS" -> "CRM_AMC_CONTRACTS"
            "CRM_CURRENT_CLIENTS" -> "CRM_CURRENT_CLIENTS"
            "CRM_LEADS_PIPELINE" -> "BUSINESS_CRM_PIPELINE"
            "CRM_QUOTATIONS", "CRM_TEMPLATES_MANAGER" -> "CRM_QUOTATIONS"
            "CRM_WHATSAPP_INBOX", "WHATSAPP_CLOUD_CRM", "CRM_BULK_MARKETING" -> "WHATSAPP_CLOUD_CRM"
            "CRM_STAFF_DEVICES", "CRM_STAFF_SUPERVISION", "CRM_STAFF_GOALS", "STAFF_SUPERVISION_HUB" -> "STAFF_SUPERVISION_HUB"
            "STAFF_MEMBER_SEAT" -> "STAFF_MEMBER_SEAT"
            "WHATSAPP_STATUS_SAVER" -> "WHATSAPP_STATUS_SAVER"
            "MEME_VIDEO_ALARM" -> "MEME_VIDEO_ALARM"
            "FAMILY_SHIELD_LIVE_GPS", "FAMILY_SHIELD_GPS" -> "FAMILY_SHIELD_LIVE_GPS"
            "REALTIME_SPAM_SHIELD" -> "REALTIME_SPAM_SHIELD"
            "WHOCALLER_RUN" -> "WHOCALLER_RUN"
            "AUTO_DIGITAL_PAGE" -> "AUTO_DIGITAL_PAGE"
            "SCRATCH_VOUCHER" -> "SCRATCH_VOUCHER"
            "ALARM_PLANNER" -> "CALENDAR_ALARM_TRACKER"
            "CALLER_THEME_STUDIO" -> "CALLER_THEME_STUDIO"
            "CRM_DELIVERY_DISPATCH" -> "CRM_DELIVERY_DISPATCH"
            "DJ_PARTY" -> "DJ_PARTY"
            "CANDY_MATCH_MINI" -> "CANDY_MATCH_MINI"
            "AI_CALORIE_LENS", "GEMINI_CALORIE_TRACKER", "AI_CALORIE_TRACKER" -> "AI_CALORIE_TRACKER"
            "DAILY_HEALTH_TRACKER" -> "DAILY_HEALTH_TRACKER"
            "1LOOKUP_QUERY", "WHOCALLER_CLOUD_LOOKUP", "PHONE_LOOKUP", "APP_LOOKUP" -> "WHOIS_REPUTATION_LOOKUP"
            "VENOM_VOICE_AI" -> "VENOM_VOICE_AI"
            else -> TAG_GENERAL_COMPUTE
        }
    }

    /** Resolves the catalogue title for a tag, falling back to the normalized tag itself. */
    fun canonicalDisplayName(rawTag: String?): String {
        // For example, "xyz" normalizes to GENERAL_COMPUTE and resolves to "General Usage" unless
        // the catalogue gives that tag a title.
        val key = normalizeTag(rawTag)
        // Entries match on their raw tag or their normalized tag, so an entry stored under a
        // variant still resolves; blank titles are skipped, and a canonical tag with no entry
        // comes back as the tag string itself.
        return FeatureUsageTracker.getCatalogueForUsage()
            .firstOrNull { it.tag == key || normalizeTag(it.tag) == key }
            ?.title
            ?.takeIf { it.isNotBlank() }
            ?: when (key) {
                TAG_GENERAL_COMPUTE -> GENERAL_COMPUTE_DISPLAY_NAME
                else -> key
            }
    }

    /**
     * Combines the cycle's itemized breakdown with live feature sessions into a per-service
     * billing summary, including usage and alert limit ratios.
     */
    fun calculate(
        cycle: ComputeBillingManager.BillingCycleOverview,
        sessionsMap: Map<String, FeatureUsageTracker.FeatureSessionInfo> = emptyMap()
    ): UnifiedBillingSummary {
        // Normalize breakdown keys to canonical tags to cross-map cleanly
        val normalizedBreakdownMap = mutableMapOf<String, ComputeBillingManager.ItemizedBreakdown>()
        // Variants such as AUTO_SAVE_CRM_LEADS and AUTO_SAVE_CRM_LEAD share a key; only the first
        // entry is kept and later ones are dropped, not summed.
        for (b in cycle.itemizedBreakdown) {
            val tag = normalizeTag(b.featureTag)
            // Keep the first entry if duplicate canonical keys exist
            if (!normalizedBreakdownMap.containsKey(tag)) {
                normalizedBreakdownMap[tag] = b
            }
        }

        // Row order follows this list, and features absent from it get no row even when the
        // breakdown has data for them.
        val allFeatures = FeatureUsageTracker.getEffectiveFeatures()
        val calculatedServices = mutableListOf<CalculatedServiceUsage>()
        val seenTags = mutableSetOf<String>()

        // seenTags keeps the first metadata entry per canonical tag, so two variant-tagged
        // features yield one row with the first one's title and icon.
        for (meta in allFeatures) {
            val tag = normalizeTag(meta.tag)
            if (seenTags.contains(tag)) continue
            seenTags.add(tag)

            val dbBreakdown = normalizedBreakdownMap[tag]
            // Sessions are looked up by the raw metadata tag first, then by the canonical tag,
            // because sessionsMap keys may be either.
            val sessionInfo = sessionsMap[meta.tag] ?: sessionsMap[tag]

            // Each source is used only if positive, in this order: breakdown, module rate under
            // the canonical tag, then under the raw tag, else the tracker rate; for example, a
            // breakdown rate of 0.0 with moduleRates[tag] of 0.5 gives 0.5.
            val unitRate =
                dbBreakdown?.ratePerMinInr?.takeIf { it > 0.0 }
                    ?: cycle.moduleRates[tag]?.takeIf { it > 0.0 }
                    ?: cycle.moduleRates[meta.tag]?.takeIf { it > 0.0 }
                    ?: FeatureUsageTracker.getRate(tag)
            // No fallback chain here, so a missing breakdown gives 0.0 and the row's rate strings
            // show text instead of a price.
            val firestoreHourly = dbBreakdown?.ratePerHourInr ?: 0.0

            val cloudMin = dbBreakdown?.minutesUsed ?: 0
            val localMin = sessionInfo?.minutesBilled ?: 0
            // Local session minutes count only when the cycle has no breakdown and no compute
            // minutes at all; for example, an empty breakdown, 0 total and 7 local minutes gives
            // 7, but if any other feature has a breakdown entry this feature gets 0.
            val effectiveMin =
                if (dbBreakdown == null && cycle.itemizedBreakdown.isEmpty() && cycle.totalComputeMinutes <= 0) {
                    localMin
                } else {
                    cloudMin
                }

            // Cost always comes from the breakdown, so local session minutes never add to the
            // subtotal.
            val cloudCost = dbBreakdown?.subtotalInr ?: 0.0
            val hasPublishedAmount = dbBreakdown != null
            val sessions = dbBreakdown?.sessionsCount ?: 0
            // Paused sessions still report their minutes but do not count as active.
            val isSessionActive = sessionInfo != null && !sessionInfo.isPaused

            // With no recorded count, any activity or minutes reports one session; for example, 0
            // sessions with 5 effective minutes gives 1.
            val finalSessions =
                if (sessions > 0) {
                    sessions
                } else if (isSessionActive || effectiveMin > 0) {
                    1
                } else {
                    0
                }

            // A blank cycle symbol falls back to "₹" so the formatted strings never lose their
            // prefix.
            calculatedServices.add(
                CalculatedServiceUsage(
                    featureTag = tag,
                    title = meta.title,
                    category = meta.category,
                    icon = meta.icon,
                    description = meta.description,
                    unitRateInr = unitRate,
                    publishedHourlyRateInr = firestoreHourly,
                    cloudMinutes = cloudMin,
                    sessionMinutes = localMin,
                    effectiveMinutes = effectiveMin,
                    cloudSubtotalInr = cloudCost,
                    calculatedSubtotalInr = cloudCost,
                    effectiveSubtotalInr = cloudCost,
                    sessionsCount = finalSessions,
                    isSessionActive = isSessionActive,
                    isSubscribed = effectiveMin > 0 || isSessionActive,
                    currencySymbol = cycle.currencySymbol.ifBlank { "₹" },
                    hasPublishedAmount = hasPublishedAmount,
                ),
            )
        }

        // Aggregate totals
        val fallbackCycle = cycle
        // Spend and both ratios use the accrued amount, while outstanding is carried separately
        // and only reported.
        val finalOutstandingPool = fallbackCycle.accruedAmountInr
        val finalComputeTotal = fallbackCycle.totalComputeMinutes
        val finalOutstandingInr = fallbackCycle.outstandingAmountInr

        val finalUsageLimitInr = fallbackCycle.usageLimitInr
        // Usage ratio is accrued over limit, clamped to [0, 1]; for example, 250 of 1000 gives
        // 0.25, 1200 of 1000 gives 1.0, and no limit gives 0.
        val finalAlertUsageAmountInr = fallbackCycle.alertAmountInr

        // Ratios clamped to [0, 1]
        val ratioUsage =
            if (finalUsageLimitInr > 0.0) {
                (finalOutstandingPool / finalUsageLimitInr).toFloat().coerceIn(0f, 1f)
            } else 0f

        // This places the alert threshold against the limit and ignores spend; for example, an
        // alert at 400 with a limit of 1000 gives 0.4.
        val ratioAlert =
            if (finalUsageLimitInr > 0.0 && finalAlertUsageAmountInr > 0.0) {
                (finalAlertUsageAmountInr / finalUsageLimitInr).toFloat().coerceIn(0f, 1f)
            } else 0f

        // Reached if the cycle already says so or accrued meets the limit; for example, 1000
        // against 1000 is reached.
        val isUsageReached =
            fallbackCycle.isUsageLimitReached ||
                (finalUsageLimitInr > 0.0 && finalOutstandingPool >= finalUsageLimitInr)
        // Same rule for the alert threshold, skipped locally when no positive alert amount is set.
        val isAlertReached =
            fallbackCycle.isAlertThresholdReached ||
                (finalAlertUsageAmountInr > 0.0 && finalOutstandingPool >= finalAlertUsageAmountInr)

        // A row is subscribed only if it has effective minutes or an unpaused session.
        val activeList = calculatedServices.filter { it.isSubscribed }

        // activeServicesCount comes from the cycle's serviceCount, not activeList.size, so the two
        // can differ.
        return UnifiedBillingSummary(
            totalSpendInr = finalOutstandingPool,
            totalComputeMinutes = finalComputeTotal,
            activeServicesCount = fallbackCycle.serviceCount,
            itemizedServices = calculatedServices,
            activeOrUsedServices = activeList,
            usageLimitInr = finalUsageLimitInr,
            alertUsageAmountInr = finalAlertUsageAmountInr,
            usageRatio = ratioUsage,
            alertRatio = ratioAlert,
            isUsageLimitReached = isUsageReached,
            isAlertThresholdReached = isAlertReached,
            outstandingAmountInr = finalOutstandingInr,
            isOverdue = fallbackCycle.isOverdue,
            isLocked = fallbackCycle.isLocked,
            hourlyBurnRateInr = fallbackCycle.realtimeProjections.hourlyBurnRateInr,
            dailyBurnRateInr = fallbackCycle.burnRatePerDayInr,
            monthlyProjectedInr = fallbackCycle.projectedPeriodTotalInr,
            currencySymbol = fallbackCycle.currencySymbol.ifBlank { "₹" },
            isFiguresRefreshed = fallbackCycle.isFiguresRefreshed,
        )
    }
}
