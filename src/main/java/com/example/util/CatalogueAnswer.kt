package com.example.util

/**
 * What a catalogue fetch can answer: a list of companies (possibly empty), or
 * no list at all.
 */
sealed interface CatalogueAnswer {
    /** A snapshot was obtained (possibly the empty catalogue). */
    data class Answered(val companies: List<BlockCompanyCatalogue.Company>) : CatalogueAnswer

    /** No snapshot could be obtained; [reason] is a short summary of why. */
    data class Unavailable(val reason: String) : CatalogueAnswer
}
