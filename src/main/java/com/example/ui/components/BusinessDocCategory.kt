/*
 * Ten document categories, each with a display label and a badge color; declaration order sets the
 * entries order, so ALL comes first and GENERAL last.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color

enum class BusinessDocCategory(val label: String, val badgeColor: Color) {
    /**
     * Colors are 32-bit ARGB literals, and the leading FF byte makes every badge fully opaque.
     */
    ALL("All Drive Items", Color(0xFF0284C7)),
    INVOICES("Invoices", Color(0xFF10B981)),
    POSTERS("Work Posters", Color(0xFFE11D48)),
    QUOTATIONS("Quotations", Color(0xFF8B5CF6)),
    AGREEMENTS("Contracts & Agreements", Color(0xFFF59E0B)),
    RECEIPTS("Receipts", Color(0xFF06B6D4)),
    TAX_GST("GST & Tax", Color(0xFFEC4899)),
    LICENSES("Licenses & KYC", Color(0xFF3B82F6)),
    CATALOGS("Catalogs & Brochures", Color(0xFF14B8A6)),
    GENERAL("General Docs", Color(0xFF6B7280))
}
