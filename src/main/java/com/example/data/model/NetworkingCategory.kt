/*
 * Lists the category codes for networking contacts and maps each code to a readable label.
 */
package com.example.data.model

object NetworkingCategory {
    const val VENDOR              = "VENDOR"
    const val SUPPLIER            = "SUPPLIER"
    const val BUSINESS_FRIEND     = "BUSINESS_FRIEND"
    const val PARTNER             = "PARTNER"
    const val SERVICE_PROVIDER    = "SERVICE_PROVIDER"
    const val OTHER               = "OTHER"

    val ALL = listOf(VENDOR, SUPPLIER, BUSINESS_FRIEND, PARTNER, SERVICE_PROVIDER, OTHER)

    /**
     * Matching is exact and case-sensitive, so OTHER and any unknown or mis-cased code fall
     * through to "Networking" rather than "Other".
     */
    fun getDisplayLabel(category: String): String = when (category) {
        VENDOR              -> "Vendor"
        SUPPLIER            -> "Supplier"
        BUSINESS_FRIEND     -> "Business Friend"
        PARTNER             -> "Partner"
        SERVICE_PROVIDER    -> "Service Provider"
        else                -> "Networking"
    }
}
