package com.example.ui.components

/**
 * Sorts tag names by their lowercased position in orderMap. Names missing from the map get their
 * allSavedTags index plus 1000, so index 2 ranks 1002. Both arguments must be Strings, or the
 * casts throw.
 */
class TagOrderComparator<T>(private val orderMap: kotlin.collections.Map<kotlin.String, kotlin.Int>, private val allSavedTags: kotlin.collections.List<kotlin.String>) : kotlin.Comparator<kotlin.Any?> {
    override fun compare(a: kotlin.Any?, b: kotlin.Any?): kotlin.Int {
        // Tags without a saved position sort after ordered ones, by their saved index
        val idxA = orderMap[(a as String).lowercase()] ?: (allSavedTags.indexOf(a) + 1000)
        // A name missing from both the map and the list gets 999.
        val idxB = orderMap[(b as String).lowercase()] ?: (allSavedTags.indexOf(b) + 1000)
        return compareValues(idxA, idxB)
    }
}
