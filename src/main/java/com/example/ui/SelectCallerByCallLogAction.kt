/*
 * Resolves the caller behind one call-log entry and publishes it as the selected details, trying
 * several phone spellings in memory before the repository and merging phonebook contact status.
 */
package com.example.ui

import android.content.Context

import com.example.data.model.CallLogEntity
import com.example.data.model.CallerEntity
import com.example.data.repository.WhoCallerRepository
import com.example.util.ContactLookupHelper
import com.example.util.PhoneNumberNormalizer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Cherche l’appelant d’une entrée du journal (cache puis dépôt) et publie sa fiche,
 * ou une fiche construite à partir de l’entrée si aucun appelant n’est connu.
 */
suspend fun resolveSelectedCaller(
    log: CallLogEntity,
    context: Context,
    allCallersMap: StateFlow<Map<String, CallerEntity>>,
    repository: WhoCallerRepository,
    selectedCallerDetails: MutableStateFlow<in CallerEntity>,
    cleanPhoneRegex: Regex
) {
    val normalizedPhone = PhoneNumberNormalizer.normalize(log.phone)
    val stripped = cleanPhoneRegex.replace(log.phone, "")

    // Map snapshot keys are tried normalized, stripped, then raw; the repository is queried with
    // the raw phone only when all three miss.
    val caller = allCallersMap.value[normalizedPhone] 
        ?: allCallersMap.value[stripped]
        ?: allCallersMap.value[log.phone]
        ?: repository.getCallerByPhone(log.phone)

    // The phonebook is checked only if the caller is absent or not flagged as a contact, since ||
    // short-circuits.
    val isContact = caller?.isContact == true || ContactLookupHelper.isContactInPhonebook(context, log.phone)
    
    // The fallback blanks countryLocation when location contains "Local" or "Saved", in any case.
    selectedCallerDetails.value = caller?.copy(isContact = isContact) ?: CallerEntity(
        phone = log.phone,
        name = log.callerName,
        isSpam = log.isSpam,
        spamCategory = log.spamCategory,
        tag = log.tag,
        location = if (log.location.contains("Local", ignoreCase = true) || log.location.contains("Saved", ignoreCase = true)) "" else log.location,
        isContact = isContact
    )
}
