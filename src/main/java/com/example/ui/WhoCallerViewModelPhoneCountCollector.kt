/*
 * For each emitted aggregate list, builds a map from several forms of each phone number to summed
 * call counts. A lookup by the normalized, digits-only or raw form then finds the total.
 */
package com.example.ui

import com.example.data.dao.CallLogPersonAggregate
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.flow.FlowCollector

internal class WhoCallerViewModelPhoneCountCollector(
    private val downstream: FlowCollector<HashMap<String, Int>>
) : FlowCollector<List<CallLogPersonAggregate>> {
    override suspend fun emit(value: List<CallLogPersonAggregate>) {
        val map = HashMap<String, Int>(value.size)
        for (aggregate in value) {
            val normalized = PhoneNumberNormalizer.normalize(aggregate.phone)
            val digitsOnly = CLEAN_PHONE_REGEX.replace(aggregate.phone, "")
            if (normalized.isNotBlank()) {
                map[normalized] = (map[normalized] ?: 0) + aggregate.callCount
            }
            if (digitsOnly.isNotBlank() && digitsOnly != normalized) {
                map[digitsOnly] = (map[digitsOnly] ?: 0) + aggregate.callCount
            }
            // The raw phone is always keyed, even when blank. If two forms of one phone are equal,
            // that key gets the count once.
            if (aggregate.phone.isBlank() || (aggregate.phone != normalized && aggregate.phone != digitsOnly)) {
                map[aggregate.phone] = (map[aggregate.phone] ?: 0) + aggregate.callCount
            }
        }
        downstream.emit(map)
    }
}
