/*
 * Reads the device's SIM subscriptions into SimCardInfo records with one-based slot numbers,
 * cleaned names, lowercase country codes and, where the parser accepts them, E.164 numbers,
 * falling back to TelephonyManager when no subscription can be read. verifySimBinding compares a
 * user-entered number with those records and returns a SimMatchResult. saveSimBinding and
 * getDeviceSimBinding write and read the chosen card in one private SharedPreferences file. A
 * second group turns call metadata (phone account ids, subscription ids, call extras) into slot 1
 * or 2. hasSim2Cached shares atomic state with a single background coroutine, so it answers at
 * once and becomes accurate after the first lookup finishes.
 */
package com.example.util

import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * A process-wide singleton; its only mutable state is the three hasSim2 cache fields at the end,
 * and every other method reads system services fresh on each call.
 */
object SimManagerHelper {

    /**
     * slotIndex is one-based (the system's zero-based simSlotIndex plus one). A subscriptionId of
     * -1 and empty strings mark values that could not be read; only getPhysicalInsertedSimCards
     * fills every field from the system.
     */
    data class SimCardInfo(
        val slotIndex: Int,
        val carrierName: String,
        val displayName: String,
        val phoneNumber: String = "",
        val subscriptionId: Int = -1,
        val countryIso: String = ""
    )

    /**
     * The outcomes verifySimBinding can return; callers branch on the subtype.
     */
    sealed class SimMatchResult {
        data class Matched(val sim: SimCardInfo) : SimMatchResult()
        /**
         * enteredPhone is the caller's original text, not the digits-only form used for matching.
         */
        data class Mismatch(val availableSims: List<SimCardInfo>, val enteredPhone: String) : SimMatchResult()
        object NoSimInserted : SimMatchResult()
        /**
         * Cards exist, or are assumed to exist, but none could be tied to the entered number; the
         * list may hold a single synthetic card built from the entered digits.
         */
        data class SlotAvailableUnbound(val availableSims: List<SimCardInfo>) : SimMatchResult()
    }

    /**
     * Never returns an empty list: when nothing can be read, a placeholder slot-1 card is returned
     * with subscriptionId -1 and a blank number, so callers can always show at least one choice.
     */
    fun getActiveSimCards(context: Context): List<SimCardInfo> {
        val cards = getPhysicalInsertedSimCards(context).toMutableList()
        
        // Fallback when no inserted SIM card could be read
        if (cards.isEmpty()) {
            cards.add(SimCardInfo(1, "Cellular SIM 1", "SIM 1", ""))
        }
        
        return cards.sortedBy { it.slotIndex }
    }

    /**
     * Can return an empty list. An exception inside the subscription loop stops reading the
     * remaining subscriptions but keeps the cards already added, and the TelephonyManager fallback
     * below runs only when no card was added at all.
     */
    fun getPhysicalInsertedSimCards(context: Context): List<SimCardInfo> {
        val cards = mutableListOf<SimCardInfo>()
        try {
            val subManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (subManager != null) {
                val activeSubscriptions = subManager.activeSubscriptionInfoList
                if (!activeSubscriptions.isNullOrEmpty()) {
                    for (sub in activeSubscriptions) {
                        // Converts the zero-based slot to one-based; a subscription in the second
                        // physical slot (simSlotIndex 1) becomes slot 2 and is labelled "SIM 2" in
                        // the fallbacks.
                        val slot = sub.simSlotIndex + 1
                        
                        // Carrier and display names, falling back to the slot label
                        var fetchedCarrier = sub.carrierName?.toString()?.trim() ?: "SIM $slot"
                        // Names are only trimmed here and may still be blank or generic; blank and
                        // "Android" values are replaced further down, after the number and country
                        // have been resolved.
                        var fetchedDisplay = sub.displayName?.toString()?.trim() ?: "SIM $slot"
                        
                        // Phone number: carrier, IMS, UICC and default sources on Android 13+, then the
                        // subscription record, then the line 1 number
                        var number = ""
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The sources are tried in order and the first non-blank result wins.
                            // Any Throwable from these calls leaves the number empty, so the older
                            // sources below still get a chance.
                            number = try {
                                var phone: String = subManager.getPhoneNumber(sub.subscriptionId, SubscriptionManager.PHONE_NUMBER_SOURCE_CARRIER)
                                if (phone.isBlank()) {
                                    phone = subManager.getPhoneNumber(sub.subscriptionId, SubscriptionManager.PHONE_NUMBER_SOURCE_IMS)
                                }
                                if (phone.isBlank()) {
                                    phone = subManager.getPhoneNumber(sub.subscriptionId, SubscriptionManager.PHONE_NUMBER_SOURCE_UICC)
                                }
                                if (phone.isBlank()) {
                                    phone = subManager.getPhoneNumber(sub.subscriptionId)
                                }
                                phone.trim()
                            } catch (e: Throwable) {
                                ""
                            }
                        }
                        if (number.isBlank()) {
                            // Runs on every API level whenever the number is still blank,
                            // including after all the Android 13+ sources returned nothing.
                            number = sub.number?.trim() ?: ""
                        }
                        if (number.isBlank() && telephonyManager != null) {
                            try {
                                // createForSubscriptionId scopes the TelephonyManager to this
                                // subscription, so line1Number belongs to this card and not to the
                                // default SIM; a failure only logs and keeps the number blank.
                                number = telephonyManager.createForSubscriptionId(sub.subscriptionId).line1Number?.trim() ?: ""
                            } catch (e: Throwable) {
                                SafeLog.w("SimManagerHelper", "Something in this part did not work", e)
                            }
                        }
                        
                        // Filter out default Android mock numbers
                        if (PhoneNumberNormalizer.isMockOrPlaceholderNumber(number)) {
                            // The placeholder check runs once, after all sources have been tried,
                            // so a placeholder from an early source is blanked rather than
                            // replaced by a later source.
                            number = ""
                        }
                        
                        // Resolve country ISO from the MCC, then the subscription, then the default locale
                        var countryIsoStr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // The MCC is a string from Android Q onward; older versions expose an
                            // int, where zero or a negative value is treated as absent and yields
                            // null.
                            sub.mccString
                        } else {
                            @Suppress("DEPRECATION")
                            sub.mcc.takeIf { it > 0 }?.toString()
                        }
                            
                        val countryFromMcc = countryIsoStr?.let { CountryCodeHelper.findCountryByMcc(it) }
                        // Priority is the country found from the MCC, then the subscription's own
                        // ISO, then the default locale's country, so a card always gets some
                        // country value even with no SIM metadata.
                        val iso = countryFromMcc?.code ?: sub.countryIso?.takeIf { it.isNotBlank() } ?: java.util.Locale.getDefault().country
                        // Lowercased so the value stored on the card has the same case whichever
                        // of the three sources supplied it.
                        val normalizedIso = iso.lowercase()
                        
                        // Normalize the phone number into E.164 using the country ISO
                        if (number.isNotBlank()) {
                            val parsed = CountryCodeHelper.parsePhoneNumber(number, normalizedIso)
                            // When the parser rejects the number, the collected text is kept
                            // unchanged instead of being dropped.
                            if (parsed.isValid) {
                                number = parsed.e164
                            }
                        }

                        // Clean up names
                        if (fetchedCarrier.equals("Android", ignoreCase = true) || fetchedCarrier.isBlank()) {
                            // A blank or literal "Android" carrier or display name is treated as
                            // meaningless and replaced with the slot label, for example "SIM 2"
                            // for the second slot.
                            fetchedCarrier = "SIM $slot"
                        }
                        if (fetchedDisplay.equals("Android", ignoreCase = true) || fetchedDisplay.isBlank()) {
                            fetchedDisplay = "SIM $slot"
                        }
                        
                        cards.add(
                            SimCardInfo(
                                slotIndex = slot, 
                                carrierName = fetchedCarrier, 
                                displayName = fetchedDisplay, 
                                phoneNumber = number,
                                subscriptionId = sub.subscriptionId,
                                countryIso = normalizedIso
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while querying subscriptions is logged and swallowed, so this method
            // never throws to its callers.
            SafeLog.w("SimManagerHelper", "Something in this part did not work", e)
        }
        
        // Fallback: if SubscriptionManager yields nothing, build a single card from TelephonyManager
        if (cards.isEmpty()) {
            try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                if (telephonyManager != null) {
                    // noSim is true only when every signal is absent: state ABSENT or UNKNOWN,
                    // both operator codes blank and phone type NONE. For example, an ABSENT state
                    // on a GSM radio still adds a card.
                    val simState = telephonyManager.simState
                    // Skip only when the SIM is absent or unknown and there is no operator and no radio
                    val noSim = simState != TelephonyManager.SIM_STATE_READY &&
                                (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) &&
                                telephonyManager.networkOperator.isBlank() &&
                                telephonyManager.simOperator.isBlank() &&
                                telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_NONE
                    // The synthetic card always uses slot 1, a fixed subscriptionId of 1 that was
                    // not read from the system, a blank number, and the carrier name as its
                    // display name.
                    if (!noSim) {
                        val carrier = telephonyManager.networkOperatorName.takeIf { it.isNotBlank() } 
                            ?: telephonyManager.simOperatorName.takeIf { it.isNotBlank() } 
                            ?: "Mobile SIM"
                        
                        val iso = telephonyManager.networkCountryIso.takeIf { it.isNotBlank() } 
                            ?: telephonyManager.simCountryIso.takeIf { it.isNotBlank() } 
                            ?: java.util.Locale.getDefault().country
                        val normalizedIso = iso.lowercase()
                        
                        // Carrier falls back from the network operator name to the SIM operator
                        // name to a generic label, and the country from the network ISO to the SIM
                        // ISO to the locale.
                        cards.add(
                            SimCardInfo(
                                slotIndex = 1, 
                                carrierName = carrier, 
                                displayName = carrier, 
                                phoneNumber = "", 
                                subscriptionId = 1,
                                countryIso = normalizedIso
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                SafeLog.w("SimManagerHelper", "Something in this part did not work", e)
            }
        }
        
        return cards.sortedBy { it.slotIndex }
    }

    fun isAnySimInserted(context: Context): Boolean {
        // Relies on getPhysicalInsertedSimCards, including its TelephonyManager fallback, before
        // checking the raw telephony signals below, and returns true on the first positive signal.
        if (getPhysicalInsertedSimCards(context).isNotEmpty()) return true
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (telephonyManager != null) {
                // If the SIM state is READY, a SIM is present.
                if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) return true
                // Any state other than absent or unknown means a SIM is present
                if (telephonyManager.simState != TelephonyManager.SIM_STATE_ABSENT && 
                    telephonyManager.simState != TelephonyManager.SIM_STATE_UNKNOWN) {
                    // For example, PIN_REQUIRED, NETWORK_LOCKED or NOT_READY all count as a SIM
                    // being present.
                    return true
                }
                // Even with an ABSENT or UNKNOWN state, any operator code or a non-NONE radio type
                // still counts as a SIM.
                if (telephonyManager.networkOperator.isNotBlank() || 
                    telephonyManager.simOperator.isNotBlank() ||
                    telephonyManager.phoneType != android.telephony.TelephonyManager.PHONE_TYPE_NONE) {
                    return true
                }
            }
        } catch (e: Exception) {
            SafeLog.w("SimManagerHelper", "Something in this part did not work", e)
        }
        // Reached only when every signal is negative or reading the state threw.
        return false
    }

    // Checks whether the entered phone number belongs to one of the inserted SIM cards
    fun verifySimBinding(context: Context, enteredPhone: String): SimMatchResult {
        // Matching works on digits only; an entry such as "+1 (234) 567-8901" becomes
        // "12345678901".
        val availableSims = getPhysicalInsertedSimCards(context)
        val cleanEntered = enteredPhone.filter { it.isDigit() }

        // No readable SIM: without any sign of a SIM, accept only a plausible entered number
        if (availableSims.isEmpty()) {
            // With no readable card and no sign of a SIM, only an entry of 6 to 15 digits escapes
            // NoSimInserted. Otherwise the code falls through to a synthetic slot-1 card whose
            // number is the entered digits and whose subscriptionId is -1.
            if (!isAnySimInserted(context)) {
                if (cleanEntered.length !in 6..15) {
                    return SimMatchResult.NoSimInserted
                }
            }
            
            val fallbackList = listOf(
                SimCardInfo(
                    slotIndex = 1,
                    carrierName = "Mobile SIM 1",
                    displayName = "SIM 1",
                    phoneNumber = cleanEntered
                )
            )
            return SimMatchResult.SlotAvailableUnbound(availableSims = fallbackList)
        }
        
        // With no entered digits nothing can be compared, so every readable card is offered.
        if (cleanEntered.isBlank()) {
            return SimMatchResult.SlotAvailableUnbound(availableSims)
        }

        // Try to find the matching card based on phone number
        var matchedSim: SimCardInfo? = null
        // Cards are checked in ascending slot order and the first hit wins. Example: a card
        // "12345678901" matches the entry "2345678901" by suffix, and "9912345678" matches
        // "0012345678" because both end in "2345678".
        for (sim in availableSims) {
            var simPhone = sim.phoneNumber.filter { it.isDigit() }
            if (simPhone.isNotBlank()) {
                // Match if one number ends with the other (an entered suffix needs at least 7 digits) or the last 7 digits match
                if ((cleanEntered.length >= 7 && simPhone.endsWith(cleanEntered)) || cleanEntered.endsWith(simPhone) || 
                    (simPhone.length >= 7 && cleanEntered.length >= 7 && simPhone.takeLast(7) == cleanEntered.takeLast(7))) {
                    matchedSim = sim
                    break
                }
            }
        }
        
        if (matchedSim != null) {
            return SimMatchResult.Matched(matchedSim)
        }
        
        // If no match and every card exposes a readable phone number, the entered number does not belong here
        val hasPhoneNumbers = availableSims.any { it.phoneNumber.filter { char -> char.isDigit() }.length >= 6 }
        // Mismatch is returned only when every card has at least six readable digits; if even one
        // card's number is unknown, the entered number might belong to it, so the user is asked to
        // choose instead.
        if (hasPhoneNumbers && availableSims.all { it.phoneNumber.filter { char -> char.isDigit() }.length >= 6 }) {
            return SimMatchResult.Mismatch(availableSims, enteredPhone)
        }

        // Phone numbers could not be read, so let the user choose among the available cards
        return SimMatchResult.SlotAvailableUnbound(availableSims)
    }

    // Save the verified SIM card binding entry
    fun saveSimBinding(context: Context, sim: SimCardInfo, phoneNumber: String) {
        // Any exception is logged and nothing is written; apply() commits asynchronously, so a
        // read right after this call may still see the previous values in storage.
        try {
            val prefs = context.getSharedPreferences("whocaller_bank_sim_binding", Context.MODE_PRIVATE)
            val deviceId = LicenseSecurityManager.getHardwareDeviceId(context)
            // If the normalizer returns blank, the raw digits are stored instead, so bound_phone
            // is never left empty for a non-empty numeric input.
            var normalizedPhone = PhoneNumberNormalizer.normalize(phoneNumber)
            if (normalizedPhone.isBlank()) {
                normalizedPhone = phoneNumber.filter { it.isDigit() }
            }
            // The signature joins the device id, subscription id, carrier name, stored phone and a
            // fixed suffix with "|"; a check must rebuild the input in the same order with the
            // same separator, and a change in any part produces a different value.
            val hardwareSignature = SecurePreferencesVault.sha256(
                deviceId + "|" + sim.subscriptionId + "|" + sim.carrierName + "|" + normalizedPhone + "|" + "BANK_SIM_BIND_2026"
            )
            
            // These keys and the file name must stay in step with getDeviceSimBinding, which reads
            // the same keys back.
            prefs.edit()
                .putBoolean("is_sim_bound", true)
                .putInt("bound_slot", sim.slotIndex)
                .putString("bound_carrier", sim.carrierName)
                .putInt("bound_sub_id", sim.subscriptionId)
                .putString("bound_phone", normalizedPhone)
                .putString("hardware_signature", hardwareSignature)
                .putLong("bound_timestamp", System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            SafeLog.w("SimManagerHelper", "Something in this part did not work", e)
        }
    }

    /**
     * The defaults match the fallback values getDeviceSimBinding uses for missing keys, so a fresh
     * install reads as unbound with slot 1 and subscription -1.
     */
    data class DeviceSimBinding(
        val isBound: Boolean = false,
        val boundSlot: Int = 1,
        val carrierName: String = "",
        val subscriptionId: Int = -1,
        val boundPhoneNumber: String = "",
        val hardwareSignature: String = "",
        val boundTimestamp: Long = 0L
    )

    /**
     * Only reads the stored values and does not recompute or compare hardwareSignature. Missing
     * keys take the defaults, and any exception returns a fully default, unbound record.
     */
    fun getDeviceSimBinding(context: Context): DeviceSimBinding {
        try {
            val prefs = context.getSharedPreferences("whocaller_bank_sim_binding", Context.MODE_PRIVATE)
            return DeviceSimBinding(
                isBound = prefs.getBoolean("is_sim_bound", false),
                boundSlot = prefs.getInt("bound_slot", 1),
                carrierName = prefs.getString("bound_carrier", "") ?: "",
                subscriptionId = prefs.getInt("bound_sub_id", -1),
                boundPhoneNumber = prefs.getString("bound_phone", "") ?: "",
                hardwareSignature = prefs.getString("hardware_signature", "") ?: "",
                boundTimestamp = prefs.getLong("bound_timestamp", 0L)
            )
        } catch (e: Exception) {
            return DeviceSimBinding()
        }
    }

    // Dual SIM detection: active subscriptions first, then the modem count
    fun hasSim2(context: Context): Boolean {
        // Method 1: Try SubscriptionManager (works if permission is granted)
        try {
            // Returns true when any active subscription sits in zero-based slot 1, so a single SIM
            // placed in the second tray counts as dual; otherwise two or more active subscriptions
            // are required.
            val subMgr = context.getSystemService(android.telephony.SubscriptionManager::class.java)
            if (subMgr != null) {
                val list = subMgr.activeSubscriptionInfoList
                // An empty or null list does not decide the answer here; control moves on to the
                // modem count.
                if (!list.isNullOrEmpty()) {
                    // Check if slot index 1 is active
                    if (list.any { it.simSlotIndex == 1 }) return true
                    // Otherwise dual SIM only if there's more than one active sub
                    return list.size >= 2
                }
            }
        } catch (e: Exception) {
            SafeLog.w("SimManagerHelper", "Something in this part did not work", e)
        }

        // Method 2: TelephonyManager modem count
        try {
            val telMgr = context.getSystemService(android.telephony.TelephonyManager::class.java)
            if (telMgr != null) {
                // activeModemCount (Android R+) or phoneCount counts radios, not inserted SIMs, so
                // a dual-capable phone with one or no SIM returns true on this path.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    return telMgr.activeModemCount >= 2
                } else {
                    @Suppress("DEPRECATION")
                    return telMgr.phoneCount >= 2
                }
            }
        } catch (e: Exception) {
            SafeLog.w("SimManagerHelper", "Something in this part did not work", e)
        }

        return false
    }

    /**
     * Never returns 0. When no subscription is visible, the result is 2 or 1 depending on hasSim2,
     * which then falls back to the modem count.
     */
    fun getActiveSimCount(context: Context): Int {
        try {
            val subMgr = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? android.telephony.SubscriptionManager
            val activeList = subMgr?.activeSubscriptionInfoList
            if (!activeList.isNullOrEmpty()) {
                return activeList.size
            }
        } catch (e: Exception) {
            SafeLog.w("SimManagerHelper", "Something in this part did not work", e)
        }
        // Fallback to the hasSim2 check
        return if (hasSim2(context)) 2 else 1
    }

    /**
     * simSlot is one-based. The carrier name is preferred over the display name, and blank,
     * "Android" or literal "null" values are skipped, ending at "SIM n" for a missing slot or a
     * failure.
     */
    fun getCarrierNameForSlot(context: Context, simSlot: Int): String {
        try {
            val subMgr = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? android.telephony.SubscriptionManager
            val activeList = subMgr?.activeSubscriptionInfoList
            if (!activeList.isNullOrEmpty()) {
                val match = activeList.firstOrNull { it.simSlotIndex + 1 == simSlot }
                if (match != null) {
                    val carrier = match.carrierName?.toString()?.trim()
                    val display = match.displayName?.toString()?.trim()
                    
                    if (!carrier.isNullOrBlank() && !carrier.equals("Android", ignoreCase = true) && !carrier.equals("null", ignoreCase = true)) {
                        return carrier
                    }
                    if (!display.isNullOrBlank() && !display.equals("Android", ignoreCase = true) && !display.equals("null", ignoreCase = true)) {
                        return display
                    }
                    return "SIM $simSlot"
                }
            }
        } catch (e: Exception) {
            SafeLog.w("SimManagerHelper", "Something in this part did not work", e)
        }
        return "SIM $simSlot"
    }

    fun getSimBadgeLabel(context: Context, simSlot: Int): String {
        val count = getActiveSimCount(context)
        val carrier = getCarrierNameForSlot(context, simSlot)
        
        // With at most one active SIM the label always says "SIM 1", whatever simSlot was passed
        // in.
        if (count <= 1) {
            // Single SIM: use "SIM 1" format
            val normalizedCarrier = if (carrier == "SIM 1") "" else carrier
            return if (normalizedCarrier.isNotBlank()) "SIM 1 • $normalizedCarrier" else "SIM 1"
        }
        
        // Multi SIM: use "SIM 1 • CARRIER_NAME" format
        val normalizedCarrier = if (carrier == "SIM $simSlot") "" else carrier
        // With several SIMs, for example slot 2 with carrier "Net", the label is "SIM 2 • Net".
        // The bare "SIM 2" label is used when the carrier lookup only returned its slot fallback.
        return if (normalizedCarrier.isNotBlank()) "SIM $simSlot • $normalizedCarrier" else "SIM $simSlot"
    }

    /**
     * Collects every identifier form a call might carry and maps it to a one-based slot. Later
     * writes replace earlier ones, so subscription entries override phone-account entries that
     * share a key.
     */
    fun getSubIdToSimSlotMap(context: Context): Map<String, Int> {
        val map = mutableMapOf<String, Int>()
        try {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? android.telecom.TelecomManager
            val accounts = telecomManager?.callCapablePhoneAccounts
            if (!accounts.isNullOrEmpty()) {
                // Phone accounts are numbered by list position, so the first call-capable account
                // maps to 1 and the second to 2; both the exact id and its lowercase form are
                // added.
                accounts.forEachIndexed { index, handle ->
                    val slot = index + 1
                    map[handle.id] = slot
                    map[handle.id.lowercase()] = slot
                }
            }
            
            val subMgr = context.getSystemService(android.telephony.SubscriptionManager::class.java)
            if (subMgr != null) {
                val activeList = subMgr.activeSubscriptionInfoList
                if (!activeList.isNullOrEmpty()) {
                    for (sub in activeList) {
                        // Example: subscription 3 in zero-based slot 1 adds "3", "sub_3", "sim_2",
                        // "slot_1" and "1", all mapped to 2. A bare slot index is not written when
                        // it equals the id of an active subscription, so a bare number such as "1"
                        // keeps its subscription-id meaning.
                        val slot = sub.simSlotIndex + 1
                        val subIdStr = sub.subscriptionId.toString()
                        map[subIdStr] = slot
                        map["sub_$subIdStr"] = slot
                        map["sim_$slot"] = slot
                        map["slot_${sub.simSlotIndex}"] = slot
                        if (activeList.none { it.subscriptionId == sub.simSlotIndex }) map["${sub.simSlotIndex}"] = slot
                        // Both the full ICC id and its last six characters are added, so shortened
                        // forms in account ids can still be found.
                        if (sub.iccId != null && sub.iccId.isNotBlank()) {
                            map[sub.iccId] = slot
                            map[sub.iccId.takeLast(6)] = slot
                        }
                    }
                }
            }
        } catch (e: Exception) {
            SafeLog.w("SimManagerHelper", "Something in this part did not work", e)
        }
        return map
    }

    /**
     * Returns a one-based slot. The sources are tried in the order subscription id, phone account
     * id, sim id; each is first looked up in the map and then checked against text patterns, and 1
     * is the default.
     */
    fun resolveSimSlot(
        context: Context,
        rawPhoneAccountId: String?,
        rawSubId: String?,
        rawSimId: String?
    ): Int {
        // On a device that hasSim2 reports as single-SIM, every input resolves to slot 1 without
        // building the map.
        if (!hasSim2(context)) return 1

        val map = getSubIdToSimSlotMap(context)
        
        // 1. Try rawSubId first
        if (!rawSubId.isNullOrBlank()) {
            val s = rawSubId.trim()
            map[s]?.let { return it }
            // "2", any "sim2" text (any case) and a "_1" suffix are read as slot 2; a bare "1"
            // resolves only through the map and otherwise falls through to the next source.
            if (s == "2" || s.contains("sim2", true) || s.endsWith("_1")) return 2
            if (s == "1") {
                map["1"]?.let { return it }
            }
        }
        
        // 2. Try rawPhoneAccountId
        if (!rawPhoneAccountId.isNullOrBlank()) {
            val acc = rawPhoneAccountId.trim()
            map[acc]?.let { return it }
            // Here "1", "slot_1" and a "_1" suffix are read as the zero-based second slot, so they
            // give 2, while "0", "slot_0", "_0" and "sim1" give 1.
            if (acc == "1" || acc == "slot_1" || acc.endsWith("_1")) return 2
            if (acc.contains("sim2", true) || acc.contains("sub_2", true)) return 2
            if (acc == "0" || acc == "slot_0" || acc.endsWith("_0") || acc.contains("sim1", true)) return 1
        }
        
        // 3. Try rawSimId
        if (!rawSimId.isNullOrBlank()) {
            val sid = rawSimId.trim()
            map[sid]?.let { return it }
            // For a sim id both "1" and "2" give slot 2 and "0" gives slot 1; any other value
            // falls to the default of 1.
            if (sid == "2" || sid == "1" || sid.contains("sim2", true)) return 2
            if (sid == "0") return 1
        }
        
        return 1
    }

    /**
     * Only a result of 2 ends the search early. A slot-1 answer from the account handle is kept as
     * the default while the extras are checked for any sign of slot 2.
     */
    fun resolveSimSlotForCall(context: Context, call: android.telecom.Call?): Int {
        if (!hasSim2(context)) return 1
        if (call == null) return 1
        val details = call.details ?: return 1
        val handle = details.accountHandle
        // The handle id goes through resolveSimSlot as a phone account id, so the map and the
        // account-id patterns apply to it.
        val fromHandle = resolveSimSlot(context, handle?.id, null, null)
        if (fromHandle == 2) return 2
        try {
            val extras = details.extras
            if (extras != null) {
                // Try subscription id extra keys
                val subId1 = extras.getInt("android.telecom.extra.SUBSCRIPTION_ID", -1)
                val subId2 = extras.getInt("subscription_id", -1)
                // The framework key is preferred; -1 from both keys means no subscription id is
                // present.
                val validSub = if (subId1 != -1) subId1 else subId2
                if (validSub != -1) {
                    val fromSub = resolveSimSlot(context, null, validSub.toString(), null)
                    if (fromSub == 2) return 2
                }
                
                // Try standard custom integer extra keys
                val slotVal = extras.getInt("simSlot", -1)
                val slotVal2 = extras.getInt("slot", -1)
                // -1 means neither key is present. Both 1 and 2 give slot 2, 0 gives slot 1, and
                // any other value falls through to the string extra.
                val finalSlotValue = if (slotVal != -1) slotVal else slotVal2
                if (finalSlotValue == 1) return 2
                if (finalSlotValue == 2) return 2
                if (finalSlotValue == 0) return 1
                
                // Try standard string extra keys
                val handleAccountId = extras.getString("android.telecom.extra.PHONE_ACCOUNT_HANDLE")
                // A string extra under the phone-account-handle key is treated as an account id;
                // if it yields nothing but 1, the handle's answer is returned.
                if (!handleAccountId.isNullOrBlank()) {
                    val fromStr = resolveSimSlot(context, handleAccountId, null, null)
                    if (fromStr == 2) return 2
                }
            }
            return fromHandle
        } catch (e: Exception) {
            SafeLog.w("SimManagerHelper", "Something in this part did not work", e)
            return fromHandle
        }
    }

    /**
     * Non-blocking: the first call stores false and launches one background hasSim2 lookup, so it
     * and any call made before the lookup finishes return false. Once the result is stored it is
     * returned on every later call and is never refreshed.
     */
    fun hasSim2Cached(context: Context): Boolean {
        val cached = hasSim2State.get()
        if (cached != null) return cached

        // Filling the empty state with false makes concurrent first callers see a definite false
        // rather than null while the lookup runs.
        hasSim2State.compareAndSet(null, false)

        // The flag is set only once, so exactly one coroutine is ever launched even when several
        // threads call at the same time; any Throwable in the lookup stores false.
        if (simResolutionStarted.compareAndSet(false, true)) {
            simScope.launch {
                val result = try {
                    hasSim2(context)
                } catch (_: Throwable) {
                    false
                }
                hasSim2State.set(result)
            }
        }

        return hasSim2State.get() == true
    }

    /**
     * A helper for placing a call through a chosen one-based slot. It first matches the slot's
     * subscription to an account by id, ICC id or "sub_<id>" text, and then by loose "0"/"sim1" or
     * "1"/"sim2" text; within each pass the first account in list order that fits wins.
     */
    fun getPhoneAccountHandleForSimSlot(context: Context, simSlot: Int): android.telecom.PhoneAccountHandle? {
        try {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as? android.telecom.TelecomManager ?: return null
            val accounts = telecomManager.callCapablePhoneAccounts
            if (accounts.isNullOrEmpty()) return null
            
            val subMgr = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? android.telephony.SubscriptionManager
            val activeList = subMgr?.activeSubscriptionInfoList
            if (!activeList.isNullOrEmpty()) {
                val match = activeList.firstOrNull { it.simSlotIndex + 1 == simSlot }
                if (match != null) {
                    accounts.firstOrNull { acc ->
                        acc.id == match.subscriptionId.toString() || 
                        acc.id == match.iccId ||
                        acc.id.contains("sub_${match.subscriptionId}")
                    }?.let { return it }
                    accounts.firstOrNull { acc ->
                        (simSlot == 1 && ((acc.id.contains("0") && !acc.id.contains("1")) || acc.id.contains("sim1", true))) ||
                        (simSlot == 2 && ((acc.id.contains("1") && !acc.id.contains("0")) || acc.id.contains("sim2", true)))
                    }?.let { return it }
                }
            }
            // Fallback to index
            val index = (simSlot - 1).coerceIn(0, accounts.size - 1)
            // The index is clamped to the account list: asking for slot 2 with a single account
            // returns that account, and slot 0 or a negative slot returns the first. Any exception
            // makes the method return null.
            return accounts[index]
        } catch (e: Exception) {
            return null
        }
    }

    // State for the asynchronous, non-blocking hasSim2 cache
    private val hasSim2State = AtomicReference<Boolean?>(null)
    /**
     * Guards the single launch in hasSim2Cached; it is never reset, so the lookup runs at most
     * once per process.
     */
    private val simResolutionStarted = AtomicBoolean(false)
    /**
     * Uses the IO dispatcher for the blocking telephony queries, and SupervisorJob keeps a failed
     * child from cancelling the scope. The scope is never cancelled and lives as long as this
     * object.
     */
    private val simScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
