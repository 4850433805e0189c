/*
 * Lists the admin dashboard filter choices; declaration order fixes each constant's ordinal.
 */
package com.example.ui.screens

enum class AdminDashboardFilter {
    OVERVIEW,
    RECEIVABLES_AND_USAGE,
    GROWTH_METRICS,
    UNIT_ECONOMICS,
    AI_ALARMS_STATUS,
    INFRA_HOSTINGER,
    BILLING_DIAGNOSTICS,
    SECURITY_AND_AUDIT_TRACKER
}
