/*
 * Staff mode session details; the defaults describe a session that is not in staff mode, with
 * blank codes and contact fields and preset role values.
 */
package com.example.ui.screens

data class StaffSessionState(
    val isStaffMode: Boolean = false,
    val pairingCode: String = "",
    val deviceId: String = "",
    val staffName: String = "",
    val staffPhone: String = "",
    val role: String = "Sales Executive",
    val department: String = "Sales",
    val parentCompany: String = "WhoCaller Business",
    val parentPhone: String = "",
)
