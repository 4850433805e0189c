/*
 * Two treatments a header's name can take: BRAND or SCREEN.
 */
package com.example.ui.components

enum class HeaderNameTreatment { BRAND, SCREEN }
