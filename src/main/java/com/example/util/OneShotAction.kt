/*
 * Keeps an in-memory card of per-action prices and turns it into the rupee phrases the UI shows.
 * warmUp fills the card from an encrypted prefs snapshot, and refresh replaces it with the
 * backend's `get_module_pricing` answer, which it also saves back to prefs. Every phrase method
 * goes through priceOfAction, so a tag with no positive price gets fallback wording instead of
 * "₹0.00". refresh is held back by the time of the last attempt and by the in-flight flag.
 * noteCharge uses the same card through paidPhrase.
 */
package com.example.util

import android.content.Context
import com.example.ui.components.TronConsoleNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

/**
 * The price card for one-shot actions that are charged per action.
 *
 * Keeps a card of per-action prices (feature tag → price), read from the master's
 * `get_module_pricing` answer and cached in encrypted prefs, and formats the owner-facing
 * price phrases from it. [noteCharge] writes one `INSTANT_ACTION` audit record via
 * [FeatureUsageAuditLogger] and raises one [TronConsoleNotifier] notification.
 */
object OneShotAction {

    private const val TAG = "OneShotAction"
    /**
     * Changing these prefs or key names leaves an existing saved card unread, and the card starts
     * empty until a refresh succeeds.
     */
    private const val PREFS_NAME = "whocaller_one_shot_price_card"
    private const val KEY_PRICES_JSON = "action_prices_json"
    private const val KEY_FETCHED_AT = "fetched_at"

    /** How long the card is trusted before the master is asked again. */
    private const val CARD_TTL_MS = 15 * 60_000L

    /** In-memory card: feature tag → price. Populated from the on-disk snapshot by [warmUp],
     *  then refreshed from the master. Volatile so the UI thread reads it correctly after the
     *  IO thread writes it. */
    @Volatile
    private var prices: Map<String, Double> = emptyMap()

    /**
     * Time of the last refresh attempt, or the saved fetch time restored by warmUp; 0 means never,
     * which lets refresh go ahead.
     */
    @Volatile
    private var fetchedAtMs: Long = 0L

    /** One master read at a time, however often [refresh] is called. */
    @Volatile
    private var readInFlight = false

    /**
     * SupervisorJob keeps one failed child from cancelling the scope for later launches; IO suits
     * the prefs and network work done here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The per-action rate for [featureTag], or `0.0` when the card has none for it. */
    fun priceOfAction(featureTag: String): Double {
        // The exact tag is tried first, then the normalized spelling; there are only these two
        // lookups.
        prices[featureTag]?.let { return it }
        // Fall back to the normalized spelling of the tag.
        val normalized = UnifiedBillingEngine.normalizeTag(featureTag)
        // 0.0 stands for "unknown", and every caller tests `rate <= 0.0` to pick its fallback
        // text.
        return prices[normalized] ?: 0.0
    }

    /**
     * The owner-facing price phrase: `"₹1.50 for every prediction"`, or — when no price is
     * known — `"Priced by your account for every prediction"`.
     */
    fun pricePhrase(featureTag: String, actionNoun: String): String =
        pricePhraseFor(featureTag, 1, actionNoun)

    /**
     * The owner-facing price phrase with the rate multiplied by [actionCount].
     */
    fun pricePhraseFor(featureTag: String, actionCount: Int, actionNoun: String): String {
        val rate = priceOfAction(featureTag)
        // With no price, actionCount plays no part and the fallback text is returned.
        if (rate <= 0.0) {
            return "Priced by your account for every $actionNoun"
        }
        // Example: a rate of 1.50 with 3 actions gives 4.5, shown as "₹4.50 for every prediction".
        val owed = rate * actionCount
        // Locale.US keeps the dot as the decimal separator whatever the device locale is.
        return "₹${String.format(Locale.US, "%.2f", owed)} for every $actionNoun"
    }

    /**
     * The rate alone, for places that already say what the action is: `"₹0.05 each"`,
     * or "Pay As You Go" when no price is known.
     */
    fun shortPrice(featureTag: String): String {
        val rate = priceOfAction(featureTag)
        return if (rate <= 0.0) {
            "Pay As You Go"
        } else {
            "₹${String.format(Locale.US, "%.2f", rate)} each"
        }
    }

    /**
     * What [actionCount] actions of [featureTag] cost, as an owner-facing amount — `"₹0.50"`,
     * or "your account's rate" when no price is known.
     */
    fun paidPhrase(featureTag: String, actionCount: Int): String {
        val rate = priceOfAction(featureTag)
        if (rate <= 0.0) return "your account's rate"
        // Example: a rate of 0.05 with 10 actions gives 0.5, shown as "₹0.50".
        return "₹${String.format(Locale.US, "%.2f", rate * actionCount)}"
    }

    /**
     * Read the last saved price card off the disk, unless a card is already in memory.
     */
    fun warmUp(context: Context) {
        // The check runs on the caller's thread before launching, so a card already in memory is
        // never replaced by the disk copy.
        if (prices.isNotEmpty()) return
        scope.launch {
            try {
                val prefs = SecurePreferencesVault.getEncryptedPrefs(context, PREFS_NAME)
                val json = prefs.getString(KEY_PRICES_JSON, null)
                // A missing or blank snapshot leaves the card as it is.
                if (!json.isNullOrBlank()) {
                    val card = JSONObject(json)
                    val loaded = mutableMapOf<String, Double>()
                    val keys = card.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = card.optDouble(key, 0.0)
                        // Entries that are missing, non-numeric, NaN, infinite or not positive are
                        // dropped, matching the positive-only rule harvest keeps.
                        if (value.isFinite() && value > 0.0) loaded[key] = value
                    }
                    // The whole map is swapped in one write, so readers never see a half-built
                    // card.
                    prices = loaded
                }
                // Restoring the saved fetch time means a refresh soon after start-up is skipped
                // while the saved card is still within the TTL.
                fetchedAtMs = prefs.getLong(KEY_FETCHED_AT, 0L)
            } catch (e: Exception) {
                SafeLog.w(TAG, "The saved price card could not be read", e)
            }
        }
    }

    /**
     * Ask the master for the live price card and keep it. A failed read changes nothing — the
     * last good card stays.
     */
    fun refresh(context: Context) {
        val now = System.currentTimeMillis()
        // Example: with a 15-minute TTL, an attempt 10 minutes ago returns here, while one 16
        // minutes ago lets the read go ahead.
        if (fetchedAtMs > 0L && now - fetchedAtMs < CARD_TTL_MS) return
        if (readInFlight) return
        // The flag is set on the caller's thread before launching, so a second call made before
        // the coroutine starts returns at the check above.
        readInFlight = true

        scope.launch {
            try {
                val answer = AppConfig.executeBackendRequest(
                    url = AppConfig.cloudApiUrl + "?action=get_module_pricing",
                    method = "GET",
                    headers = emptyMap()
                )
                // Only a 200 with a non-blank body is parsed; any other answer keeps the current
                // card.
                if (answer.code == 200 && answer.body.isNotBlank()) {
                    val parsed = mutableMapOf<String, Double>()
                    // A body that is not a JSON object throws here and lands in the catch, which
                    // leaves the card unchanged.
                    harvest(JSONObject(answer.body), parsed)
                    // An answer with no usable prices neither wipes the card nor overwrites the
                    // saved copy.
                    if (parsed.isNotEmpty()) {
                        prices = parsed
                        remember(context, parsed)
                    }
                }
            } catch (e: Exception) {
                SafeLog.w(TAG, "The price card could not be read from the master", e)
            } finally {
                // Whatever happened, do not ask again inside the TTL.
                fetchedAtMs = System.currentTimeMillis()
                // Cleared in finally, so neither an exception nor an empty answer leaves the flag
                // stuck and blocks later refreshes.
                readInFlight = false
            }
        }
    }

    /**
     * Saves the card together with the current time, which warmUp later restores into fetchedAtMs.
     */
    private fun remember(context: Context, loaded: Map<String, Double>) {
        try {
            val prefs = SecurePreferencesVault.getEncryptedPrefs(context, PREFS_NAME)
            val card = JSONObject()
            // JSONObject.put rejects NaN and infinite doubles; such a throw goes to the catch and
            // nothing is saved.
            loaded.forEach { (k, v) -> card.put(k, v) }
            prefs.edit()
                .putString(KEY_PRICES_JSON, card.toString())
                .putLong(KEY_FETCHED_AT, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            SafeLog.w(TAG, "The price card could not be saved on this phone", e)
        }
    }

    /**
     * Pull per-action prices out of the master's card. Three shapes are scanned:
     *  - a `features` array of rows carrying `tag`/`featureTag` and an action price field;
     *  - any top-level object whose key contains "action", mapping feature → price or rate object;
     *  - a `rates` (or `moduleRates`) map of feature → rate object.
     * Only positive values are copied.
     */
    private fun harvest(card: JSONObject, into: MutableMap<String, Double>) {
        // Shape 1 — the display feature list.
        card.optJSONArray("features")?.let { features ->
            for (i in 0 until features.length()) {
                val feature = features.optJSONObject(i) ?: continue
                // `tag` wins, with `featureTag` used only when `tag` is blank; a row with neither
                // is skipped.
                val tag = feature.optString("tag").ifBlank { feature.optString("featureTag") }.trim()
                val price = feature.priceInside()
                if (tag.isNotBlank() && price > 0.0) into[tag] = price
            }
        }

        // Shape 2 — a top-level object whose key names an action, keyed by feature.
        val modeKeys = card.keys()
        while (modeKeys.hasNext()) {
            val key = modeKeys.next()
            // The match ignores case, so keys such as "perAction" and "ACTION_PRICES" both
            // qualify.
            if (!key.lowercase(Locale.US).contains("action")) continue
            val section = card.optJSONObject(key) ?: continue
            val names = section.keys()
            while (names.hasNext()) {
                val feature = names.next()
                // A value may be a bare number, a numeric string or a rate object; anything else
                // counts as no price.
                val rate = when (val raw = section.opt(feature)) {
                    is Number -> raw.toDouble()
                    is JSONObject -> raw.priceInside()
                    is String -> raw.toDoubleOrNull() ?: 0.0
                    else -> 0.0
                }
                // Keys are trimmed, so " scan " and "scan" land on the same entry.
                if (rate > 0.0) into[feature.trim()] = rate
            }
        }

        // Shape 3 — a flat map of module → rate object.
        val rates = card.optJSONObject("rates") ?: card.optJSONObject("moduleRates")
        rates?.let { all ->
            val names = all.keys()
            while (names.hasNext()) {
                val feature = names.next()
                // Entries that are not objects give 0.0 and are skipped.
                val rate = all.optJSONObject(feature)?.priceInside() ?: 0.0
                if (rate > 0.0) into[feature.trim()] = rate
            }
        }
    }

    /**
     * Find the per-action price inside one rate object: the first positive numeric value under
     * a key that contains "action" but not "count".
     */
    private fun JSONObject.priceInside(): Double {
        // Example: {"actionCount":3,"perActionPrice":1.5} skips "actionCount" because it contains
        // "count" and returns 1.5.
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val lower = key.lowercase(Locale.US)
            if (!lower.contains("action") || lower.contains("count")) continue
            val rate = when (val raw = opt(key)) {
                is Number -> raw.toDouble()
                is String -> raw.toDoubleOrNull() ?: 0.0
                else -> 0.0
            }
            // A zero, negative or unparsable value does not stop the scan; the next matching key
            // is tried.
            if (rate > 0.0) return rate
        }
        return 0.0
    }

    /**
     * Write the audit record for a paid action and raise its console notification.
     */
    fun noteCharge(
        context: Context,
        featureTag: String,
        actionCount: Int,
        actionNoun: String,
        remarks: String
    ) {
        try {
            // The title falls back to the raw tag when no metadata is found.
            val meta = FeatureUsageTracker.getMetadata(featureTag)
            // Example: blank remarks with 3 and "predictions" give "3 predictions", and the
            // record's remarks become "3 predictions · ₹4.50".
            val detail = if (remarks.isBlank()) "$actionCount $actionNoun" else remarks
            FeatureUsageAuditLogger.logEvent(
                context = context,
                featureTag = featureTag,
                featureTitle = meta?.title ?: featureTag,
                actionType = "INSTANT_ACTION",
                amountInr = 0.0,
                computeMinutes = 0,
                remarks = "$detail · ${paidPhrase(featureTag, actionCount)}"
            )
        } catch (e: Exception) {
            // A failed audit write is only logged, and the notification below is still raised.
            SafeLog.w(TAG, "The record of a paid action could not be written", e)
        }

        // This call sits outside the try, so it runs even when the audit write fails.
        TronConsoleNotifier.notify(
            context = context,
            message = "$actionNoun · ${paidPhrase(featureTag, actionCount)}"
        )
    }
}
