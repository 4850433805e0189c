/*
 * Maps each contact's raw phone string to a pair of its normalized form and its last ten digits.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer

private class PhoneFormsBuilder(private val allMergedContacts: List<CallerEntity>) {
    suspend fun build(): HashMap<String, Pair<String, String>> {
        val out = HashMap<String, Pair<String, String>>(
            (allMergedContacts.size shl 1).coerceAtLeast(8)
        )
        for (entity in allMergedContacts) {
            val raw = entity.phone
            val digits = StringBuilder(raw.length)
            for (c in raw) if (c.isDigit()) digits.append(c)
            val ds = digits.toString()
            out[raw] = PhoneNumberNormalizer.normalize(raw) to
                (if (ds.length >= 10) ds.takeLast(10) else "")
        }
        return out
    }
}
