/*
 * Closed set of outcomes, so a when over it can be exhaustive: contacts loaded, one contact
 * changed, or unavailable.
 */
package com.example.data.api

sealed class FamilyDirectoryResult {
    data class Loaded(val contacts: List<FamilyDirectoryContact>) : FamilyDirectoryResult()
    data class Changed(val contactKey: String, val message: String) : FamilyDirectoryResult()
    data class Unavailable(val message: String) : FamilyDirectoryResult()
}
