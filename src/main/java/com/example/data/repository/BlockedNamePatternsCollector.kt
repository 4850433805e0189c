/*
 * Resolves the blocked name patterns for each Preferences snapshot, trying the Preferences set key
 * first, then the repository's sharedPrefs set, then a comma-separated legacy string.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BlockedNamePatternsCollector(
    private val collector: FlowCollector<Set<String>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val metadata: Set<String>? = value[UserPreferencesRepository.Keys.BLOCKED_NAME_PATTERNS_SET]
        // A stored but empty set counts as missing, so it falls through to the legacy sources.
        if (!metadata.isNullOrEmpty()) {
            collector.emit(metadata)
        } else {
            // Fall back to the shared preferences set, then to the legacy comma-separated string
            val legacy: Set<String>? = repository.sharedPrefs.getStringSet("blocked_name_patterns_set", null)
            // Any non-null sharedPrefs set, even an empty one, is emitted as is, without trimming.
            if (legacy != null) {
                collector.emit(legacy)
            } else {
                // The Preferences legacy key wins over the sharedPrefs string, and if both are
                // absent the result is "".
                val legacyStr: String = value[UserPreferencesRepository.Keys.LEGACY_BLOCKED_NAME_PATTERNS]
                    ?: repository.sharedPrefs.getString("blocked_name_patterns", "") ?: ""
                // Example: " a, ,b " splits into " a", " " and "b ", then trimming and dropping
                // blanks gives {"a", "b"}.
                val parsed: Set<String> = if (legacyStr.isBlank()) emptySet() else legacyStr.split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
                collector.emit(parsed)
            }
        }
    }
}
