/*
 * Private to this file: one member's notice text and a problem flag.
 */
package com.example.ui.screens

internal data class FamilyAlarmNotice(
    val memberName: String,
    val title: String,
    val message: String,
    val isProblem: Boolean,
)
