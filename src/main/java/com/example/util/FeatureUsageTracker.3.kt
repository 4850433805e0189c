/*
 * Keeps observable in-memory copies of per-minute rates, flat action charges, published hourly
 * rates and the paid feature catalogue, and saves most of them to encrypted preferences.
 * initLiveRates restores the saved rate maps, then pending usage, then the catalogue. The update
 * methods merge new positive values into the current state and, when given a Context, write the
 * merged result back. Rate readers look up the canonical tag first and then the raw tag. The
 * catalogue getters fold cloud rows and ALL_PAID_FEATURES down to one row per canonical tag, and
 * isServiceEntitled checks premium access against that catalogue.
 */
package com.example.util

import android.content.Context
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * FeatureUsageTracker — tracks paid feature rates, the feature catalogue and usage sessions.
 */
object FeatureUsageTracker {

    /**
     * Feature tags that are available without a paid plan.
     */
    val FREE_BASIC_FEATURES: Set<String> = setOf(
        "INCOMING_CALLER_ID_SCREENING",
        "DIALER",
        "CALL_HISTORY",
        "ADDRESS_BOOK",
        "LOCAL_ALARMS",
        "BASIC_SPAM_WARNING"
    )

    /**
     * A blank tag gives null from canonicalTagFor and so returns false; otherwise the set is
     * checked with the normalized tag, so set entries must match the form normalizeTag produces.
     */
    fun isFreeBasicFeature(featureTag: String): Boolean =
        canonicalTagFor(featureTag)?.let { FREE_BASIC_FEATURES.contains(it) } ?: false

    /**
     * Empty, so getRate returns 0.0 for every tag until initLiveRates or updateLiveRates supplies
     * rates.
     */
    val DEFAULT_RATES: Map<String, Double> = emptyMap()

    private val _liveRatesState = MutableStateFlow<Map<String, Double>>(DEFAULT_RATES)
    val liveRatesState: StateFlow<Map<String, Double>> = _liveRatesState.asStateFlow()

    private val _cloudFeaturesState = MutableStateFlow<List<FeatureMetadata>>(emptyList())
    val cloudFeaturesState: StateFlow<List<FeatureMetadata>> = _cloudFeaturesState.asStateFlow()

    private val _actionRatesState = MutableStateFlow<Map<String, Double>>(emptyMap())
    val actionRatesState: StateFlow<Map<String, Double>> = _actionRatesState.asStateFlow()

    private val _publishedHourlyRatesState = MutableStateFlow<Map<String, Double>>(emptyMap())
    val publishedHourlyRatesState: StateFlow<Map<String, Double>> = _publishedHourlyRatesState.asStateFlow()

    val sessionsFlow: StateFlow<Map<String, FeatureSessionInfo>> = _sessionsFlow.asStateFlow()

    val isAnyFeatureActive: StateFlow<Boolean> = _isAnyFeatureActive.asStateFlow()

    private val _sessionSummaryFlow = MutableStateFlow(SessionSummary())
    val sessionSummaryFlow: StateFlow<SessionSummary> = _sessionSummaryFlow.asStateFlow()

    private val pendingUsage = ConcurrentHashMap<String, PendingUsage>()

    // Entries are sized by their key length.
    internal val activeFeaturesCache = ByteBoundedLruCache<String, Boolean>(65536L) { key, _ ->
        key.length.toLong() * 2L + 16L
    }

    /**
     * Sized the same way as activeFeaturesCache: two per key character plus 16, with the Boolean
     * value ignored; for example, a 20-character key costs 56 against the 65536 passed in.
     */
    internal val consentedFeaturesCache = ByteBoundedLruCache<String, Boolean>(65536L) { key, _ ->
        key.length.toLong() * 2L + 16L
    }

    /**
     * Trimmed and normalized tag, or null when the tag is blank.
     */
    private fun canonicalTagFor(rawTag: String?): String? {
        // Null and whitespace-only tags both end up empty here, so null is returned before
        // normalizeTag is ever called.
        val tag = rawTag?.trim().orEmpty()
        if (tag.isEmpty()) return null
        return UnifiedBillingEngine.normalizeTag(tag)
    }

    /**
     * Paid product list for monetization UI and preloads.
     * Cloud rows replace the built-in catalogue when any are present.
     */
    fun getEffectiveFeatures(): List<FeatureMetadata> {
        // A non-empty cloud list fully replaces the built-in list here with no merge;
        // getCatalogueForUsage is the merging variant.
        val cloud = _cloudFeaturesState.value
        return foldToCanonicalServices(if (cloud.isEmpty()) ALL_PAID_FEATURES else cloud)
    }

    private fun foldToCanonicalServices(features: List<FeatureMetadata>): List<FeatureMetadata> {
        // LinkedHashMap keeps first-insertion order, so the output follows input order with later
        // duplicates removed.
        val out = LinkedHashMap<String, FeatureMetadata>()
        for (f in features) {
            // A blank tag has no canonical form and is keyed by its raw text, so only blank tags
            // that are exactly equal collapse together.
            val canonical = canonicalTagFor(f.tag) ?: f.tag
            // Prefer server/menu order: first row wins for service rate and title.
            if (out.containsKey(canonical)) continue
            out[canonical] = f
        }
        return out.values.toList()
    }

    /**
     * Effective catalogue used for usage rows and aggregate quota math.
     * Cloud features are merged with [ALL_PAID_FEATURES] so built-in services
     * are never omitted when a partial list only returns a subset of tags.
     */
    fun getCatalogueForUsage(): List<FeatureMetadata> {
        val cloud = _cloudFeaturesState.value
        // With no cloud rows, the result is the folded built-in list, the same as
        // getEffectiveFeatures.
        if (cloud.isEmpty()) return getEffectiveFeatures()
        val merged = LinkedHashMap<String, FeatureMetadata>()
        for (f in cloud) {
            // Keyed by raw tag, so a later cloud row with an identical tag overwrites the earlier
            // one but keeps the earlier position.
            merged[f.tag] = f
        }
        for (f in ALL_PAID_FEATURES) {
            // A built-in row is added only if no cloud row normalizes to the same tag, so a cloud
            // spelling of the same service blocks the built-in row; each built-in row scans all
            // keys.
            val present = merged.keys.any { UnifiedBillingEngine.normalizeTag(it) == UnifiedBillingEngine.normalizeTag(f.tag) }
            if (!present) {
                merged[f.tag] = f
            }
        }
        // Cloud rows come before built-in ones, so the first-wins fold keeps the cloud row
        // whenever two rows share a canonical tag.
        return foldToCanonicalServices(merged.values.toList())
    }

    /**
     * Returns the current monetary per-minute rate in INR for the given feature tag, defaults to 0.0.
     */
    fun getRate(featureTag: String): Double {
        val canonical = canonicalTagFor(featureTag)
        // The raw-tag fallback finds rates stored under unnormalized keys; a tag missing under
        // both keys prices at 0.0.
        return _liveRatesState.value[canonical ?: featureTag] ?: _liveRatesState.value[featureTag] ?: 0.0
    }

    /**
     * Returns the flat action charge for the given feature tag, defaults to 0.0.
     */
    fun getActionRate(featureTag: String): Double {
        val canonical = canonicalTagFor(featureTag)
        // Same two-step lookup as getRate, applied to the action-charge map.
        return _actionRatesState.value[canonical ?: featureTag] ?: _actionRatesState.value[featureTag] ?: 0.0
    }

    /**
     * Updates action-tier rates and persists to EncryptedSharedPreferences.
     */
    fun updateActionRates(newRates: Map<String, Double>, context: Context? = null) {
        // Empty input changes nothing and skips persistence as well.
        if (newRates.isEmpty()) return
        val current = _actionRatesState.value.toMutableMap()
        for ((tag, rate) in newRates) {
            // Non-positive values are skipped, so this method can add or raise entries but never
            // remove or zero one.
            if (rate > 0.0) current[tag] = rate
        }
        // Assigns a new map instead of mutating the old one, so StateFlow collectors see a
        // distinct value.
        _actionRatesState.value = current

        if (context != null) {
            try {
                val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
                val json = JSONObject()
                for ((tag, rate) in current) {
                    json.put(tag, rate)
                }
                // Saves the whole merged map, not only newRates, under the key initLiveRates
                // reads; apply writes asynchronously.
                prefs.edit().putString("cached_live_module_action_rates", json.toString()).apply()
            } catch (e: Exception) {
                // Only logs; the in-memory state was already updated above, so memory and storage
                // can differ after a failure.
                SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
            }
        }
    }

    /**
     * Stores published per-hour rates in INR; non-positive values are ignored.
     */
    fun updatePublishedHourlyRates(newRates: Map<String, Double>) {
        if (newRates.isEmpty()) return
        val current = _publishedHourlyRatesState.value.toMutableMap()
        for ((tag, rate) in newRates) {
            if (rate > 0.0) current[tag] = rate
        }
        // Not written to preferences, so published hourly rates last only for the life of the
        // process.
        _publishedHourlyRatesState.value = current
    }

    fun getHourlyRate(featureTag: String): Double {
        val canonical = canonicalTagFor(featureTag)
        val published = _publishedHourlyRatesState.value[canonical ?: featureTag]
            ?: _publishedHourlyRatesState.value[featureTag]
        // A positive published hourly rate wins; otherwise the per-minute rate is scaled, for
        // example 0.5 per minute becomes 30.0 per hour, and with neither the result is 0.0.
        if (published != null && published > 0.0) return published
        val rate = getRate(featureTag)
        if (rate > 0.0) return rate * 60.0
        return 0.0
    }

    fun formatHourlyRate(ratePerHour: Double): String {
        // Locale.US fixes the decimal separator to a dot on every device; 30.0 becomes "30.00".
        return String.format(Locale.US, "%.2f", ratePerHour)
    }

    /**
     * Display-only helper: returns a human readable rate with up to 3 decimal places.
     */
    fun formatRate(rate: Double): String {
        // Values under 0.01 keep a third decimal so tiny rates do not show as zero, for example
        // 0.005 gives "0.005" while 0.25 gives "0.25"; negative values also take this branch.
        return if (rate < 0.01) {
            String.format(Locale.US, "%.3f", rate)
        } else {
            String.format(Locale.US, "%.2f", rate)
        }
    }

    /**
     * Unified entitlement gate. Returns `false` without premium access, when the usage
     * catalogue is empty, or when the tag is not part of it.
     */
    fun isServiceEntitled(context: Context, featureTag: String): Boolean {
        // The premium check runs first, so the catalogue is built only for premium users.
        if (!ComputeBillingManager.isPremiumFeatureAllowed(context)) {
            return false
        }
        val tag = UnifiedBillingEngine.normalizeTag(featureTag)
        val catalogue = getCatalogueForUsage()
        if (catalogue.isEmpty()) return false
        // Matching uses normalized forms on both sides, so differently spelled tags for one
        // service still match.
        return catalogue.any { UnifiedBillingEngine.normalizeTag(it.tag) == tag }
    }

    /**
     * Initializes cached configurations from EncryptedSharedPreferences.
     */
    fun initLiveRates(context: Context) {
        // Each restore step has its own try, so a corrupt entry in one step does not stop the
        // steps after it.
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
            val savedRatesJson = prefs.getString("cached_live_module_rates", null)
            if (!savedRatesJson.isNullOrBlank()) {
                val json = JSONObject(savedRatesJson)
                val parsed = mutableMapOf<String, Double>()
                val keys = json.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // optDouble turns non-numeric values into 0.0, which the positive check then
                    // drops.
                    val r = json.optDouble(k, 0.0)
                    if (r > 0.0) {
                        parsed[k] = r
                    }
                }
                // Replaces the live map outright, so saved JSON with no positive entries leaves an
                // empty map, whereas action rates below are replaced only when something parsed.
                _liveRatesState.value = parsed
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }

        // Action-tier rates
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
            val savedActionRatesJson = prefs.getString("cached_live_module_action_rates", null)
            if (!savedActionRatesJson.isNullOrBlank()) {
                val json = JSONObject(savedActionRatesJson)
                val parsed = mutableMapOf<String, Double>()
                val keys = json.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val r = json.optDouble(k, 0.0)
                    if (r > 0.0) {
                        parsed[k] = r
                    }
                }
                // An object with no usable entries keeps the current action rates.
                if (parsed.isNotEmpty()) {
                    _actionRatesState.value = parsed
                }
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }

        // Restore usage that was still pending
        restorePendingUsage(context)

        // Initialize cached services feature menu list from EncryptedSharedPreferences
        initCloudFeatures(context)
    }

    /**
     * Initializes cached services feature menu list from EncryptedSharedPreferences.
     */
    fun initCloudFeatures(context: Context) {
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
            val savedFeaturesJson = prefs.getString("cached_cloud_features_json", null)
            if (!savedFeaturesJson.isNullOrBlank()) {
                val jsonArray = JSONArray(savedFeaturesJson)
                val parsed = mutableListOf<FeatureMetadata>()
                for (i in 0 until jsonArray.length()) {
                    // getString throws when a field is missing, so one malformed row abandons the
                    // whole list and leaves the current catalogue as it was; only the rate field
                    // is optional, defaulting to 0.0.
                    val obj = jsonArray.getJSONObject(i)
                    parsed.add(
                        FeatureMetadata(
                            tag = obj.getString("tag"),
                            title = obj.getString("title"),
                            category = obj.getString("category"),
                            icon = obj.getString("icon"),
                            description = obj.getString("description"),
                            ratePerMinuteInr = obj.optDouble("ratePerMinuteInr", 0.0)
                        )
                    )
                }
                // An empty saved array does not clear a catalogue already in memory.
                if (parsed.isNotEmpty()) {
                    _cloudFeaturesState.value = parsed
                }
            }
        } catch (e: Exception) {
            SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
        }
    }

    /**
     * Updates live rates and persists the map to EncryptedSharedPreferences.
     */
    fun updateLiveRates(newRates: Map<String, Double>, context: Context? = null) {
        if (newRates.isEmpty()) return
        val current = _liveRatesState.value.toMutableMap()
        for ((tag, rate) in newRates) {
            // Same merge rule as updateActionRates: only positive rates are added or replaced.
            if (rate > 0.0) current[tag] = rate
        }
        _liveRatesState.value = current

        if (context != null) {
            try {
                val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
                val json = JSONObject()
                for ((tag, rate) in current) {
                    json.put(tag, rate)
                }
                // Saved under the key that initLiveRates parses on the next start.
                prefs.edit().putString("cached_live_module_rates", json.toString()).apply()
            } catch (e: Exception) {
                SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
            }
        }
    }

    /**
     * For staff-seat services, the user-visible per-minute price (INR) from server rate.
     */
    fun getSeatPerMinuteRate(featureTag: String): Double? {
        val raw = getRate(featureTag)
        // Unknown tags give 0.0 from getRate, so they and non-positive rates return null; only
        // positive rates go through StaffSeatBillingRules.seatPriceToShow.
        if (raw <= 0.0) return null
        return StaffSeatBillingRules.seatPriceToShow(raw)
    }

    /**
     * Updates live cloud features metadata list and persists to EncryptedSharedPreferences.
     */
    fun updateCloudFeatures(newFeatures: List<FeatureMetadata>, context: Context? = null) {
        // An empty list is ignored, so the catalogue cannot be cleared here; any other list
        // replaces the old one whole.
        if (newFeatures.isEmpty()) return
        _cloudFeaturesState.value = newFeatures

        if (context != null) {
            try {
                val prefs = SecurePreferencesVault.getEncryptedPrefs(context, "whocaller_feature_consent_prefs")
                val jsonArray = JSONArray()
                // Writes the same six fields that initCloudFeatures reads back, so a saved
                // catalogue restores to the same rows.
                for (f in newFeatures) {
                    val obj = JSONObject()
                    obj.put("tag", f.tag)
                    obj.put("title", f.title)
                    obj.put("category", f.category)
                    obj.put("icon", f.icon)
                    obj.put("description", f.description)
                    obj.put("ratePerMinuteInr", f.ratePerMinuteInr)
                    jsonArray.put(obj)
                }
                prefs.edit().putString("cached_cloud_features_json", jsonArray.toString()).apply()
            } catch (e: Exception) {
                SafeLog.w("FeatureUsageTracker", "A saved value could not be read or written on this device")
            }
        }
    }
}
