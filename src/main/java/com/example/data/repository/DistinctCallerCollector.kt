/*
 * Keeps only the first caller per key in each emitted list before passing the list downstream. The
 * seen-set is rebuilt for every list, so repeats are removed within one list only.
 */
package com.example.data.repository

import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import kotlinx.coroutines.flow.FlowCollector

class DistinctCallerCollector(
    private val downstream: FlowCollector<List<CallerEntity>>,
) : FlowCollector<List<CallerEntity>> {
    override suspend fun emit(value: List<CallerEntity>) {
        val seen = HashSet<String>()
        downstream.emit(
            value.filter { caller ->
                val key = ContactKeyRules.canonicalKey(caller.phone).ifEmpty { caller.phone }
                // add returns false for a repeated key, which makes the filter drop that caller.
                seen.add(key)
            },
        )
    }
}
