/*
 * Names the marketplace screen's three tabs, and declaration order sets each ordinal.
 */
package com.example.ui.screens

enum class MarketplaceTab {
    MY_REQUESTS,
    NEARBY_RADAR,
    PROVIDER_SETTINGS
}
