/*
 * Turns each emitted aggregate list into one lookup map and forwards it downstream. A new map is
 * built for every list, so no state carries over between emissions.
 */
package com.example.ui

import com.example.data.dao.CallLogPersonAggregate
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.flow.FlowCollector

internal class WhoCallerViewModelRecentCallDateCollector(
    private val downstream: FlowCollector<HashMap<String, Long>>
) : FlowCollector<List<CallLogPersonAggregate>> {

    override suspend fun emit(value: List<CallLogPersonAggregate>) {
        // The size is only a starting capacity, because each row can add up to three keys.
        val map = HashMap<String, Long>(value.size)
        for (agg in value) {
            // A row with a null timestamp adds no keys at all.
            val ts = agg.lastCallTimestamp ?: continue
            val norm = PhoneNumberNormalizer.normalize(agg.phone)
            val cleanPhone = CLEAN_PHONE_REGEX.replace(agg.phone, "")

            // Insert under all three key variants, keeping the latest timestamp per key.
            if (norm.isNotBlank()) {
                val existing = map[norm]
                if (existing == null || ts > existing) map[norm] = ts
            }
            if (cleanPhone.isNotBlank()) {
                val existing = map[cleanPhone]
                if (existing == null || ts > existing) map[cleanPhone] = ts
            }
            // The raw phone string is stored even when blank, unlike the two derived keys. For
            // example, rows with the same raw number and timestamps 100 and 250 leave 250 under
            // it.
            val existing = map[agg.phone]
            if (existing == null || ts > existing) map[agg.phone] = ts
        }
        downstream.emit(map)
    }
}
